/*
 * Checks SRV resolution against a dnsmasq process that the companion object starts on a free
 * loopback port and stops after the test. SRVRecord.resolve must give a name's records in order,
 * or a Left when the name has none. Address.resolve must turn a feed URL whose name has a single
 * record into that target's socket address, and raise IOException when the name has several
 * records or none. The JNDI provider URL system property is what points look-ups at dnsmasq.
 */
package eu.milaren.feed.client.impl.handler

import java.io.{File, IOException}
import java.net.{InetAddress, InetSocketAddress, ServerSocket, Socket}
import java.util.concurrent.TimeUnit
import javax.naming.Context

import com.velnelio.commons.utils.dns.SRVRecord
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.util.Try

/** SRV look-ups against a dnsmasq serving records on a free loopback port. */
class SrvLookupTest {
  @Test def srvRecordsAndAddresses(): Unit = {
    assertEquals(Right(Seq(SRVRecord(0, 0, 4567, "127.0.0.1"))), SRVRecord.resolve("example.test"))
    // Lowest priority first, then heaviest weight.
    assertEquals(Right(Seq(3, 2, 1)), SRVRecord.resolve("multi.test").right.map(_.map(_.port)))
    assertTrue(SRVRecord.resolve("none.test").isLeft)

    assertEquals(new InetSocketAddress("127.0.0.1", 4567), Address("feed://example.test").resolve)
    for (domain <- Seq("multi.test", "none.test"))
      try { Address(s"feed://$domain").resolve; fail(domain) } catch { case _: IOException => }
  }
}

object SrvLookupTest {
  private var dnsmasq: Process = _

  @BeforeClass def startDnsmasq(): Unit = {
    val port = { val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try socket.getLocalPort finally socket.close() }
    // dnsmasq's srv-host takes name, target, port, priority and weight. The multi.test entries
    // therefore give port 1 at priority 2, port 2 at priority 1, and port 3 at priority 1 with
    // weight 5, which yields the expected order 3, 2, 1.
    dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--no-daemon", s"--port=$port", "--listen-address=127.0.0.1",
      "--bind-interfaces", "--no-resolv", "--no-hosts", "--conf-file=/dev/null", "--pid-file=",
      "--srv-host=_feed._tcp.example.test,127.0.0.1,4567",
      "--srv-host=_feed._tcp.multi.test,127.0.0.1,1,2", "--srv-host=_feed._tcp.multi.test,127.0.0.1,2,1",
      "--srv-host=_feed._tcp.multi.test,127.0.0.1,3,1,5")
      .redirectErrorStream(true).redirectOutput(new File("/dev/null")).start()
    val deadline = System.currentTimeMillis() + 5000
    // dnsmasq also answers DNS over TCP on its port, so a connect that succeeds means it is ready.
    // Setup fails once the process has exited or 5 seconds have passed.
    while (Try(new Socket(InetAddress.getLoopbackAddress, port).close()).isFailure) {
      assertTrue("dnsmasq did not start", dnsmasq.isAlive && System.currentTimeMillis() < deadline)
      Thread.sleep(20)
    }
    System.setProperty(Context.PROVIDER_URL, s"dns://127.0.0.1:$port")
  }

  @AfterClass def stopDnsmasq(): Unit = {
    System.clearProperty(Context.PROVIDER_URL)
    if (dnsmasq != null) { dnsmasq.destroy(); dnsmasq.waitFor(5, TimeUnit.SECONDS) }
  }
}
