/**
 * Callback that receives an event as four ints: flags, group, item and value.
 */
public interface EventListener {
    void onEvent(int flags, int group, int item, int value);
}
