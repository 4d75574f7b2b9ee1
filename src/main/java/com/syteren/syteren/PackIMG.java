package com.syteren.syteren;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * An asset pack: a big-endian int count, then per entry its name (as DataOutput.writeUTF writes
 * it), its byte offset from the start of the asset and its length, then the entries' bytes.
 */
public class PackIMG {
    private final AssetManager am;
    private final String name;
    private final HashMap<String, int[]> index = new HashMap<>();
    private byte[] data;

    /** With cache set the whole pack is kept in memory; otherwise it is read again when asked. */
    public PackIMG(AssetManager am, String name, boolean cache) {
        this.am = am;
        this.name = name;
        try (DataInputStream in = new DataInputStream(am.open(name))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String n = in.readUTF();
                index.put(n, new int[]{in.readInt(), in.readInt()});
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (cache) data = readAll();
    }

    private byte[] readAll() {
        try (InputStream in = am.open(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A bitmap per name, null where the pack lacks one. */
    public Bitmap[] getImages(String[] names, boolean mutable) {
        byte[] bytes = data != null ? data : readAll();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = mutable;
        Bitmap[] res = new Bitmap[names.length];
        for (int i = 0; i < names.length; i++) {
            int[] e = names[i] == null ? null : index.get(names[i]);
            if (e != null && bytes != null) res[i] = BitmapFactory.decodeByteArray(bytes, e[0], e[1], opts);
        }
        return res;
    }

    /** Each name's byte offset inside the asset and its length; offset -1 where absent. */
    public int[][] get_offsets_and_sizes(String[] names) {
        int[][] res = new int[names.length][];
        for (int i = 0; i < names.length; i++) {
            int[] e = names[i] == null ? null : index.get(names[i]);
            res[i] = e == null ? new int[]{-1, 0} : e.clone();
        }
        return res;
    }
}
