package com.cyrevik.ayat_alkursi;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: keys (track addresses) to CacheItems. Files live in one
 * directory of the app's private files. The map is shared between the main thread and the
 * loader/saver threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** Sentinel that stands for "no map". */
    public static final AudioCacheMap NULL = new AudioCacheMap(null);

    private static final String DIRECTORY = "audio_cache";

    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Copies source's entries into this map; they replace entries under the same key. */
    public void merge(AudioCacheMap source) {
        if (source == null || source == this) {
            return;
        }
        Map<String, CacheItem> copies = source.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), e.getValue().copy());
        }
        return copies;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Sets the state (adding the entry if needed) and tells the status listener. */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** NONE for an unknown key. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key; never null. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /** Only an existing entry is changed. */
    public synchronized void setPosition(String key, int position) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.position = position;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).cached = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** Full local path of the key's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The cache directory in the app's private files (the Context is the one NetworkUtils holds);
     * "" before any component has set it.
     */
    public String getDirectory() {
        Context context = NetworkUtils.getContext();
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), DIRECTORY).getPath();
    }

    /**
     * A local file name for the key: a hash of the whole key and the last part of its path,
     * so that the same key always gets the same name.
     */
    public String createFileName(String key) {
        String name = key;
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int i = name.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return String.format("%08x", key.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /** Reads a map written by writeTo. A missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject entries = new JSONObject(bytes.toString("UTF-8")).getJSONObject("items");
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.cached = o.optBoolean("cached");
                item.fileName = o.optString("fileName");
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                item.position = o.optInt("position");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("bad cache file " + file.getName(), e);
        }
        return map;
    }

    /** Writes the map as JSON to a temporary file, then moves it over file. */
    void writeTo(File file) throws IOException {
        String text;
        try {
            JSONObject entries = new JSONObject();
            for (Map.Entry<String, CacheItem> e : copyItems().entrySet()) {
                CacheItem item = e.getValue();
                entries.put(e.getKey(), new JSONObject()
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("position", item.position));
            }
            text = new JSONObject().put("items", entries).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file.getName());
        }
    }
}
