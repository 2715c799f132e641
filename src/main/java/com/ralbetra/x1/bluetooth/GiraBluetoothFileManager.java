/*
 * Keeps a fixed folder under external storage and creates it on construction. Callers can add
 * subfolders and list the plain files directly inside it as a JSON array string of names.
 */
package com.ralbetra.x1.bluetooth;

import android.os.Environment;

import java.io.File;

import org.json.JSONArray;

class GiraBluetoothFileManager {
    private final File pathToGiraFolder = new File(Environment.getExternalStorageDirectory() + "/GiraFirmwares");

    GiraBluetoothFileManager(){
        createPathIfNotExists(pathToGiraFolder);
    }

    public void createSubDir(String dirname) {
        File file = new File(pathToGiraFolder.getPath() + "/" + dirname);
        createPathIfNotExists(file);
    }

    private void createPathIfNotExists(File file){
        if (!file.isDirectory()) {
            // mkdirs also creates any missing parent folders.
            file.mkdirs();
        }
    }

    public String getFiles() {
        JSONArray list =new JSONArray();
        File[] files = pathToGiraFolder.listFiles();
        // listFiles() yields null if the folder is missing or unreadable
        if (files != null) {
            for(File file : files) {
                // Subfolders, such as those made by createSubDir, are left out of the list.
                if(file.isFile())
                    list.put(file.getName());
            }
        }
        return list.toString();
    }
}
