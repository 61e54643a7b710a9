/*
 * Runs a one-node Kafka cluster inside this JVM: start formats a fresh temporary log directory,
 * then boots a combined broker and controller on it; close, valid only after start, stops the
 * server and deletes that directory. main starts one on the given port, 9092 by default, and
 * closes it from a shutdown hook.
 */
package com.ixsadex.stubs.kafka;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.Feature;
import org.apache.kafka.server.common.MetadataVersion;

/**
 * Launches the real Apache Kafka broker in-process (not a stand-in): one node in KRaft mode, broker and controller
 * combined, on 127.0.0.1 with a temporary log directory. Run: main(port).
 */
public class KafkaBrokerLauncher implements AutoCloseable {
  private KafkaRaftServer server;
  private Path logDir;

  /** Starts the broker on the given port (0: a free one) and returns its bootstrap servers. */
  public String start(int port) throws Exception {
    int brokerPort = port != 0 ? port : freePort();
    int controllerPort = freePort();
    logDir = Files.createTempDirectory("kafka-broker");
    String dir = logDir.toString();
    Properties props = new Properties();
    props.put("process.roles", "broker,controller");
    props.put("node.id", "1");
    props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
    props.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
    props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
    props.put("controller.listener.names", "CONTROLLER");
    props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
    props.put("log.dirs", dir);
    props.put("offsets.topic.replication.factor", "1");
    props.put("offsets.topic.num.partitions", "1");
    props.put("transaction.state.log.replication.factor", "1");
    props.put("transaction.state.log.min.isr", "1");
    props.put("share.coordinator.state.topic.replication.factor", "1");
    props.put("group.initial.rebalance.delay.ms", "0");
    new Formatter().setPrintStream(new PrintStream(OutputStream.nullOutputStream()))
        .setNodeId(1).setClusterId(Uuid.randomUuid().toString()).setDirectories(List.of(dir))
        .setMetadataLogDirectory(dir).setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
        .setSupportedFeatures(Feature.PRODUCTION_FEATURES).setControllerListenerName("CONTROLLER").run();
    server = new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM);
    server.startup();
    return "127.0.0.1:" + brokerPort;
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Override
  public void close() throws IOException {
    server.shutdown();
    server.awaitShutdown();
    Utils.delete(new File(logDir.toString()));
  }

  public static void main(String[] args) throws Exception {
    KafkaBrokerLauncher launcher = new KafkaBrokerLauncher();
    System.out.println("Kafka broker at " + launcher.start(args.length > 0 ? Integer.parseInt(args[0]) : 9092));
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        launcher.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }));
  }
}
