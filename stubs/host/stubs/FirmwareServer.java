// Stand-in for the firmware server, which can't be reached here: serves the zip it is given at
// /download/dfu_ota_app.zip (see LocalServer).
package stubs;

import java.io.IOException;

public class FirmwareServer extends LocalServer {

    public FirmwareServer(byte[] zip) throws IOException {
        server.createContext("/download/dfu_ota_app.zip", exchange -> send(exchange, 200, zip));
    }
}
