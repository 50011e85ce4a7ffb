package es.zentarix.dixmax.android.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Lists the files of one app-specific external folder, e.g. the downloads.
 */
public class FolderManager {

    private final File folder;

    public FolderManager(Context ctx, String dirType) {
        folder = ctx.getExternalFilesDir(dirType);
    }

    /**
     * One map per file, oldest first: "title" is the file name and "name" its absolute path.
     * Empty when the folder is missing or unreadable.
     */
    public ArrayList<HashMap<String, String>> getPlayList() {
        ArrayList<HashMap<String, String>> lista = new ArrayList<>();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return lista;
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });

        for (File file : files) {
            if (file.isFile()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("title", file.getName());
                map.put("name", file.getAbsolutePath());
                lista.add(map);
            }
        }
        return lista;
    }
}
