// Stand-in for the dealer's server (not the real one): starts the media host (in a network namespace) and the API server together.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** main [port]: media host via stubs/media-netns.sh (when ip is available and we are root), then DealerServer. Ctrl-C stops both. */
public class StandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dir = Files.createTempDirectory("aftersales-standin").toFile();
        File script = new File(DealerServer.seedFile().getParentFile(), "media-netns.sh");
        String media = null;
        if (new File("/usr/sbin/ip").exists() || new File("/sbin/ip").exists() || new File("/bin/ip").exists()) {
            if ("root".equals(System.getProperty("user.name"))) media = mediaUp(script, dir);
            else System.out.println("Not root: media host not started, uploads will fail.");
        } else {
            System.out.println("No ip command: media host not started, uploads will fail.");
        }
        DealerServer ds = DealerServer.start(port, dir, media);
        boolean netns = media != null;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ds.stop();
            if (netns) {
                try {
                    new ProcessBuilder("bash", script.getPath(), "down").inheritIO().start().waitFor();
                } catch (Exception e) {
                    System.err.println("media-netns.sh down failed: " + e);
                }
            }
        }));
        ds.printSettings();
        System.out.println("Ctrl-C stops both.");
        Thread.currentThread().join();
    }

    private static String mediaUp(File script, File dir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", script.getPath(), "up", dir.getPath()).redirectErrorStream(true);
        pb.environment().put("CP", System.getProperty("java.class.path"));
        pb.environment().put("JAVA", new File(System.getProperty("java.home"), "bin/java").getPath());
        Process p = pb.start();
        String last = null, line;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            while ((line = r.readLine()) != null) {
                System.out.println("[media-netns] " + line);
                last = line;
            }
        }
        if (p.waitFor() != 0 || last == null || !last.startsWith("http")) throw new IllegalStateException("media-netns.sh up failed");
        return last.trim();
    }
}
