// Stand-in for the platform's Log; nothing here calls its members, so it has none.
package kd.bos.logging;

public interface Log {
}
