/*
 * Stand-in for an outside running-process list library, known here only by its shrunk name: it
 * lists the running processes by reading /proc.
 */
package a.b.a.a;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private static String readLine(File file, String prefix) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith(prefix)) {
                    return line.substring(prefix.length());
                }
            }
        }
        return null;
    }

    /**
     * The running processes that have a command name; unreadable entries are skipped.
     */
    public static List<a.b.a.a.a.a_2> a() {
        final List<a.b.a.a.a.a_2> processes = new ArrayList<>();
        final File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return processes;
        }
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+")) {
                continue;
            }
            try {
                final String cmdline = readLine(new File(entry, "cmdline"), "");
                final String name = cmdline == null ? "" : cmdline.split("\0", 2)[0];
                final String uid = readLine(new File(entry, "status"), "Uid:");
                if (!name.isEmpty() && uid != null) {
                    processes.add(new a.b.a.a.a.a_2(name, Integer.parseInt(uid.trim().split("\\s+")[0]),
                            Integer.parseInt(entry.getName())));
                }
            } catch (IOException | RuntimeException e) {
                // the process has ended or is not readable
            }
        }
        return processes;
    }
}
