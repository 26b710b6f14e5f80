public interface EventListener {
    void onEvent(int sourceX, int sourceY, int eventType, int targetX);
}
