/*
 * Holds a file's name, its local path and a React Native map passed along with it, all set by the
 * constructor.
 */
package com.ixroria.entity;

import com.facebook.react.bridge.ReadableMap;

public class FileUploadInfo {
    public String localPath;
    public String fileName;
    public ReadableMap objMap;

    public FileUploadInfo(String fileName, String localPath, ReadableMap objMap) {
        this.localPath = localPath;
        this.fileName = fileName;
        this.objMap = objMap;
    }
}
