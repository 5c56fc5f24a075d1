package de.landevex.apps.bitbucket.ium;

import standin.host.HostFixture;

/** Starts the stand-in host with the part, the Bitbucket seed and the part's AO table prefix. */
final class IumHost {
    private IumHost() {
    }

    static HostFixture start(String schema) throws Exception {
        return HostFixture.schema(schema).seed("classpath:ium-seed.json").setting("ao.prefix", "AO_4CBC6E").start();
    }
}
