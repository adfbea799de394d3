/*
 * Collects readable files whose name contains "libaetpkss" in any letter case from a list of
 * folders. The class is its own FileFilter for listFiles and the Comparator of a TreeSet, which
 * orders entries by the absolute path of their link target and treats entries reaching the same
 * file as equal, so a library seen through several folders or links is kept once. Entries whose
 * final target is missing or unreadable are then removed.
 */
package br.com.mivovia.assinador.configuracao;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class LibraryResolver implements Comparator<File>, FileFilter {

    public Iterable<File> resolveFilesFor(String[] libraries) {
        Set<File> possibleLibraries = new TreeSet<>(this);
        for (String libraryFolderPath : libraries) {
            File libraryFolder = new File(libraryFolderPath);
            // listFiles returns null when the path is not a readable folder, hence the check.
            File[] files = libraryFolder.listFiles(this);
            if (files != null && files.length > 0) {
                possibleLibraries.addAll(Arrays.asList(files));
            }
        }

        File file;
        // Removal goes through the iterator so the set can shrink while it is walked.
        for (Iterator<File> it = possibleLibraries.iterator(); it.hasNext();) {
            file = resolveSymbolicLink(it.next());
            if (!file.exists() || !Files.isReadable(file.toPath())) {
                it.remove();
            }
        }
        return possibleLibraries;
    }

    /**
     * Follows a chain of links until a non-link; if a link cannot be read, the last path reached
     * is returned.
     */
    private File resolveSymbolicLink(File originalFile) {
        File file = originalFile;
        Path path = file.toPath();
        while (Files.isSymbolicLink(path)) {
            try {
                // relative link targets are relative to the link's folder
                path = path.resolveSibling(Files.readSymbolicLink(path));
            } catch (IOException e) {
                return file;
            }
            file = path.toFile();
        }
        return file;
    }

    private boolean isSameFile(File file1, File file2) {
        try {
            return Files.isReadable(file1.toPath()) && Files.isReadable(file2.toPath())
                    && Files.isSameFile(file1.toPath(), file2.toPath());
        } catch (IOException e) {
            // exceptions um trow sinaliza que a leitura nao deu certo
            return false;
        }
    }

    @Override
    public int compare(File file1, File file2) {
        file1 = resolveSymbolicLink(file1);
        file2 = resolveSymbolicLink(file2);
        // Example: /usr/lib/libaetpkss.so linking to /opt/lib/libaetpkss.so.1, with that target
        // also listed, compares as 0, so the TreeSet keeps whichever was added first; unreadable
        // files never match and fall back to path order.
        return isSameFile(file1, file2) ? 0 : file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
    }

    @Override
    public boolean accept(File file) {
        return file.exists() && Files.isReadable(file.toPath()) && file.getName().toLowerCase().contains("libaetpkss");
    }
}
