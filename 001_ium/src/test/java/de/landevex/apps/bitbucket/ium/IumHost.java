package de.landevex.apps.bitbucket.ium;

import standin.host.HostFixture;

/**
 * Starts the stand-in host with the part, the Bitbucket seed and the part's AO table prefix, in a
 * schema of its own per run (so runs in parallel working copies don't meet), dropped at the end.
 */
final class IumHost {
    private IumHost() {
    }

    static HostFixture start(String schema) throws Exception {
        return HostFixture.schema(schema + "_" + ProcessHandle.current().pid()).seed("classpath:ium-seed.json")
                .setting("ao.prefix", "AO_4CBC6E").start();
    }

    static void stop(HostFixture host) throws Exception {
        String schema = host.host().getDatabase().getSchema();
        host.close();
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
    }
}
