import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Five-slot sound player: queue picks a pending slot by priority, and run plays it on one shared
 * Player.
 */
public final class SoundPlayer implements Runnable {

    private int slotCount;          // number of sound slots
    private byte[][] soundData;     // raw sound data per slot
    private int[] loopCounts;       // loop counts per slot
    private int[] priorities;       // priorities per slot
    private String[] mimeTypes;     // MIME types per slot
    private Player player;           // current player instance
    private int loadedIndex;        // index of currently loaded sound
    private int playingIndex;        // index of currently playing sound
    private int pendingIndex;        // index of sound to play next
    private MainCanvas owner;       // reference to owner canvas
    /**
     * Volatile because queue and isReady read it without holding the lock.
     */
    private volatile boolean stopped; // stop flag

    // Stop playback
    public final synchronized void stop() {
        // Only the first call acts; later loads and plays are then ignored.
        if (!stopped) {
            stopped = true;
            release(-1);
        }
    }

    // Check if allowed to run
    private boolean isReady() {
        owner.destroy();
        return !stopped && owner.destroyed;
    }

    // Stop playback and flag the owner when not ready
    public final void restart(boolean flag) {
        if (!isReady()) {
            stopPlayback();
            owner.destroyed = true;
            owner.destroy();
        }
    }

    // Play the pending sound, if any
    public final synchronized void run() {
        // Exit if not ready
        if (!isReady()) {
            return;
        }

        // Read before stopPlayback, which clears pendingIndex.
        int target = pendingIndex;

        // Nothing to play
        if (target < 0) {
            return;
        }

        // Stop currently playing
        if (playingIndex >= 0) {
            // This also closes the player, so after anything was playing a fresh Player is built
            // below.
            stopPlayback();
        }

        // Close player if still alive for different index
        if (loadedIndex != target && player != null) {
            player.close();
            player = null;
            loadedIndex = -1;
        }

        // Clear pending request
        pendingIndex = -1;

        // If player exists and is not closed
        if (player != null && player.getState() != Player.CLOSED) {
            try {
                player.setMediaTime(0L);
            } catch (Throwable t) {
                // ignore
            }
        } else {
            // Create new player
            try {
                // Cleared first so that a failed createPlayer leaves no stale Player behind.
                player = null;
                player = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[target]),
                    mimeTypes[target]
                );
                loadedIndex = target;
                player.realize();
                player.prefetch();
            } catch (Throwable t) {
                // Failed creating player
                return;
            }
        }

        // Set loop count
        try {
            // In MMAPI a loop count of -1 loops forever.
            player.setLoopCount(loopCounts[target]);
        } catch (Throwable t) {
            // ignore
        }

        // Start player
        try {
            player.start();
            // Only set once start succeeds, so a failed start leaves nothing marked as playing.
            playingIndex = target;
        } catch (Throwable t) {
            // failed starting
        }
    }

    // Load sound into slot
    public final synchronized void load(int slot, int chunkId, int loops, int priority) {
        if (!stopped) {
            // Cleanup existing if needed
            if (hasSound(slot)) {
                release(slot);
            }

            // Read data chunk
            byte[] data = ResourceArchive.readChunk(chunkId);

            // Get type flag
            byte type = ResourceArchive.chunkFlags[chunkId & 0x3FF];

            // Convert to MIME type
            switch (type) {
                case 1: mimeTypes[slot] = "audio/x-wav"; break;
                case 3: mimeTypes[slot] = "audio/amr"; break;
                case 9: mimeTypes[slot] = "audio/imelody"; break;
                // Any unlisted type is treated as MIDI.
                default: mimeTypes[slot] = "audio/midi"; break;
            }

            soundData[slot] = data;
            loopCounts[slot] = loops;
            priorities[slot] = priority;
        }
    }

    // Release slot
    public final synchronized void release(int slot) {
        // -1 releases every slot.
        if (slot == -1) {
            for (int i = 0; i < slotCount; i++) {
                release(i);
            }
            return;
        }

        // Stop if playing
        if (playingIndex == slot || pendingIndex == slot) {
            stopPlayback();

            if (player != null) {
                player.close();
                player = null;
                loadedIndex = -1;
            }
        }

        // Clear data
        soundData[slot] = null;
    }

    // Request playback
    public final void queue(int slot) {
        if (!isReady() || !hasSound(slot)) {
            return;
        }

        // A pending sound of strictly higher priority wins; equal priority is replaced.
        if (pendingIndex >= 0) {
            if (priorities[pendingIndex] > priorities[slot]) {
                return;
            }
        }

        Player state = player;

        if (playingIndex >= 0 && state != null) {
            boolean playingState = (state.getState() == Player.STARTED);
            // A started sound is only cut off by one of equal or higher priority.
            if (playingState && priorities[slot] < priorities[playingIndex]) {
                return;
            }
        }

        // Picked up by run()
        pendingIndex = slot;
    }

    // Stop active playback
    public final synchronized void stopPlayback() {
        // Stop if playing
        if (playingIndex >= 0) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Throwable t) {
                // ignore
            }
        }

        // Close current player
        if (player != null) {
            player.close();
            player = null;
            loadedIndex = -1;
        }

        pendingIndex = -1;
        playingIndex = -1;
    }

    // Check if slot has data
    private boolean hasSound(int slot) {
        return soundData[slot] != null;
    }

    // Constructor
    public SoundPlayer(MainCanvas owner, int slots) {
        this.owner = owner;

        pendingIndex = -1;
        playingIndex = -1;

        // Slot indices must be 0 to 4 in every method.
        slotCount = 5;

        soundData = new byte[5][];
        mimeTypes = new String[5];
        loopCounts = new int[5];
        priorities = new int[5];

        loadedIndex = -1;

        owner.backgroundScreen = this;
    }

}
