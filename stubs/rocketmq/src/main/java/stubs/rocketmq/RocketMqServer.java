/*
 * Launcher of a real Apache RocketMQ name server and broker (the served rocketmq-namesrv / rocketmq-broker jars),
 * both in this one JVM, for the RocketMQ sink. Topics are created on first send.
 * Name server on port 9876, broker on 10911. Settings (system properties): rocketmq.host (address the broker advertises,
 * 127.0.0.1), rocketmq.store (/tmp/rocketmq-store).
 */
package stubs.rocketmq;

import java.io.File;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class RocketMqServer {

    public static void main(String[] args) throws Exception {
        final String host = System.getProperty("rocketmq.host", "127.0.0.1");
        // Both ports are fixed here; only the advertised host and the store directory come from
        // system properties.
        final int namesrvPort = 9876;
        final int brokerPort = 10911;
        final String store = System.getProperty("rocketmq.store", "/tmp/rocketmq-store");
        // as NamesrvStartup/BrokerStartup do: without it the broker registers its topics in the pre-3.0.11 format
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));

        final NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setRocketmqHome(store);
        namesrvConfig.setKvConfigPath(store + File.separator + "namesrv" + File.separator + "kvConfig.json");
        namesrvConfig.setConfigStorePath(store + File.separator + "namesrv" + File.separator + "namesrv.properties");
        final NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        final NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("Name server did not initialize");
        }
        namesrv.start();

        final BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setRocketmqHome(store);
        brokerConfig.setBrokerName("broker-a");
        brokerConfig.setBrokerIP1(host);
        brokerConfig.setBrokerIP2(host);
        brokerConfig.setNamesrvAddr(host + ":" + namesrvPort);
        brokerConfig.setAutoCreateTopicEnable(true);
        final NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        final MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store + File.separator + "broker");
        storeConfig.setStorePathCommitLog(store + File.separator + "broker" + File.separator + "commitlog");
        // Commit log files of 16 MiB and consume queue files of 30,000 entries of 20 bytes, far
        // smaller than RocketMQ's defaults of 1 GiB and 300,000 entries.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(30_000 * 20);
        final BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("Broker did not initialize");
        }
        broker.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            broker.shutdown();
            namesrv.shutdown();
        }));
        System.out.println("RocketMQ ready: name server " + host + ":" + namesrvPort + ", broker " + broker.getBrokerAddr());
    }
}
