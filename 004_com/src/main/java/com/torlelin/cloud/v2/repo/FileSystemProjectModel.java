/*
 * Keeps the repository on the local file system, in a "repo" subfolder of a project folder, with
 * one Properties file per entry, by filling in the storage hooks of ProjectModel with
 * java.io.File. Each hook works directly on disk and keeps no state beyond the folder path. When
 * mkdir, delete or rename fails, the hook throws an IOException naming the file.
 */
package com.torlelin.cloud.v2.repo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.BiConsumer;

public class FileSystemProjectModel extends ProjectModel<File> {

    private final File repoFolder;

    public FileSystemProjectModel(File projectFolder) {
        repoFolder = new File(projectFolder, REPO_FOLDER);
    }

    @Override
    protected void createRepoFolder() throws IOException {
        // An existing folder is not an error. mkdir creates only the last level, so the project
        // folder itself must already exist.
        if (!repoFolder.exists() && !repoFolder.mkdir()) {
            throw new IOException("Error creating " + repoFolder);
        }
    }

    @Override
    protected void forEachRepoFile(BiConsumer<File, String> consumer) throws IOException {
        // list returns null when the folder is missing or cannot be read, and then no file is
        // visited. The filter passes only names ending in ".obj", and the consumer gets both the
        // File and that bare name.
        String[] files = repoFolder.list((dir, name) -> name.endsWith(OBJ_SUFFIX));
        if (files != null) {
            for (String file : files) {
                consumer.accept(new File(repoFolder, file), file);
            }
        }
    }

    @Override
    protected File getFile(String name) {
        return new File(repoFolder, name);
    }

    @Override
    protected boolean exists(File file) {
        return file.exists();
    }

    @Override
    protected void loadFile(File file, Properties properties) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        }
    }

    @Override
    protected void updateFile(File file, Properties properties) throws IOException {
        // The stream truncates any earlier content, so the file then holds exactly the given
        // properties. Keys that the caller did not load into them are lost.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            properties.store(outputStream, null);
        }
    }

    @Override
    protected void deleteFile(File file) throws IOException {
        if (!file.delete()) {
            throw new IOException("Error deleting " + file);
        }
    }

    @Override
    protected void moveFile(File file, String newName) throws IOException {
        // Renames within the same folder.
        if (!file.renameTo(new File(file.getParentFile(), newName))) {
            throw new IOException("Error renaming " + file + " to " + newName);
        }
    }

}
