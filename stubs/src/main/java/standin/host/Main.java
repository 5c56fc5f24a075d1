// Stand-in host: command line start (see host.sh). Options: --port N (0 = free), --schema NAME, --seed FILE,
// --jdbc-url URL, --jdbc-user USER, --jdbc-password PW, --fresh (drop the schema first), --scan PKGS.
package standin.host;

import java.util.Map;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        HostSettings settings = new HostSettings();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--fresh")) {
                settings.set("fresh", "true");
            } else if (a.startsWith("--") && i + 1 < args.length) {
                settings.set(a.substring(2).replace('-', '.'), args[++i]);
            } else {
                throw new IllegalArgumentException("unknown option " + a);
            }
        }
        Host host = Host.start(settings, Map.of());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Base URL: " + host.getBaseUrl());
        Thread.currentThread().join();
    }
}
