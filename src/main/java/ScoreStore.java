import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Progress kept in RMS. The "progress" store holds one record: per level whether it is unlocked,
 * its best stars and its best score, then per star group whether its banner was shown. It is
 * written on every change. The player's own store, opened by open() into recordStore, holds the
 * name as record 1 and the id as record 2; an empty store means no name was given yet.
 */
public final class ScoreStore {

    static int[] scores = new int[30];
    private static boolean[] unlocked = new boolean[30];
    private static int[] stars = new int[30];
    private static boolean[] groupDone = new boolean[10];
    static RecordStore recordStore;

    public ScoreStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 30; i++) {
                    unlocked[i] = in.readBoolean();
                    stars[i] = in.readInt();
                    scores[i] = in.readInt();
                }
                for (int i = 0; i < 10; i++) {
                    groupDone[i] = in.readBoolean();
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 30; i++) {
                out.writeBoolean(unlocked[i]);
                out.writeInt(stars[i]);
                out.writeInt(scores[i]);
            }
            for (int i = 0; i < 10; i++) {
                out.writeBoolean(groupDone[i]);
            }
            writeRecord(RecordStore.openRecordStore("progress", true), 1, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets record id to data, adding it when the store holds fewer records, then closes the
     * store unless it is the player's open store.
     */
    private static void writeRecord(RecordStore store, int id, byte[] data) {
        try {
            if (store.getNumRecords() >= id) {
                store.setRecord(id, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            if (store != recordStore) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private static String readRecord(int id) {
        try {
            return new String(recordStore.getRecord(id), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void unlockLevel(int level, boolean flag) {
        unlocked[level] = flag;
        saveProgress();
    }

    static boolean isLevelUnlocked(int level) {
        return unlocked[level];
    }

    /**
     * Keeps the most stars the level was won with.
     */
    static void saveStars(int count, int level) {
        stars[level] = Math.max(stars[level], count);
        saveProgress();
    }

    static int getStars(int level) {
        return stars[level];
    }

    /**
     * Keeps the level's best score.
     */
    static void saveScore(int level, int score) {
        scores[level] = Math.max(scores[level], score);
        saveProgress();
    }

    static int getBestScore(int level) {
        return scores[level];
    }

    static void setGroupDone(int group, boolean flag) {
        groupDone[group] = flag;
        saveProgress();
    }

    static boolean isGroupDone(int group) {
        return groupDone[group];
    }

    static void open() {
        try {
            recordStore = RecordStore.openRecordStore("player", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    static void close() {
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    static void saveName(String name) {
        try {
            writeRecord(recordStore, 1, name.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String getName() {
        return readRecord(1);
    }

    static void saveId(long id) {
        writeRecord(recordStore, 2, Long.toString(id).getBytes());
    }

    static String getId() {
        return readRecord(2);
    }
}
