// Stand-in for the unreachable MQTT broker (tcp://cloud.example:1883) that MainActivity connects the
// app to: Debian's mosquitto, run on 127.0.0.1 with a small config file in a temp dir (a listener
// and anonymous access), and stopped when the JVM exits.
package biz.obroza.newwindtools.standin;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

public class MqttBroker {

    static final String MOSQUITTO = "/usr/sbin/mosquitto";

    private final int port;
    private final Path dir;
    private final Process process;

    private MqttBroker(int port, Path dir, Process process) {
        this.port = port;
        this.dir = dir;
        this.process = process;
    }

    /** Starts mosquitto on 127.0.0.1 at this port, 0 meaning any free one, and waits until it accepts. */
    public static MqttBroker start(int port) {
        try {
            if (port == 0) {
                try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    port = free.getLocalPort();
                }
            }
            Path dir = Files.createTempDirectory("mosquitto");
            File conf = dir.resolve("mosquitto.conf").toFile();
            Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n")
                    .getBytes(StandardCharsets.UTF_8));
            File log = dir.resolve("mosquitto.log").toFile();
            Process process = new ProcessBuilder(MOSQUITTO, "-c", conf.getPath())
                    .redirectErrorStream(true).redirectOutput(log).start();
            MqttBroker broker = new MqttBroker(port, dir, process);
            Runtime.getRuntime().addShutdownHook(new Thread(broker::stop));
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    return broker;
                } catch (IOException notYet) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        broker.stop();
                        throw new IllegalStateException("mosquitto did not start on port " + port + ": "
                                + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                    }
                    Thread.sleep(50);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The broker URL as MainActivity takes it (system property newwindtools.mqtt). */
    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    public void stop() {
        process.destroy();
        try {
            process.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        File[] files = dir.toFile().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.toFile().delete();
    }

    /**
     * Ends the connection of the client with this id, as the broker does when another client
     * connects under the same id; that client then leaves again.
     */
    public void dropClient(String clientId) {
        MqttClient other = null;
        try {
            other = new MqttClient(url(), clientId, new MemoryPersistence());
            other.connect();
            other.disconnect();
        } catch (MqttException e) {
            // taken over in turn by the dropped client coming back
        } finally {
            try {
                if (other != null) {
                    other.close();
                }
            } catch (MqttException ignored) {
            }
        }
    }
}
