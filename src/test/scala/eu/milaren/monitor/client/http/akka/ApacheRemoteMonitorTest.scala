/*
 * Checks that a RemoteMonitor built with maxConnections = 3 really keeps three requests open at
 * once. A local HTTP server holds every request on one shared latch until three have arrived, and
 * only then answers 204 with no body. A client that sent one request at a time would leave the
 * latch short, so the assertion on arrival fails rather than the test hanging.
 */
package eu.milaren.monitor.client.http.akka

import java.net.InetSocketAddress
import java.util.concurrent.{CountDownLatch, Executors, TimeUnit}

import akka.actor.{ActorSystem, TypedActor}
import com.sun.net.httpserver.HttpServer
import eu.milaren.monitor.client.NotifyLevel
import eu.milaren.monitor.client.http.akka.AkkaClient.ClientSettings
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class ApacheRemoteMonitorTest {
  @Test def requestsUseEveryConfiguredConnection(): Unit = {
    // The monitor answers only once three requests are open at the same time.
    val arrived = new CountDownLatch(3)
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    // A cached pool gives each held request its own thread; with a single thread the first handler
    // would block the other two from ever arriving.
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/", exchange => {
      arrived.countDown()
      // The wait is bounded, so if fewer than three arrive the handler still answers after 5
      // seconds and the test fails at the assertion below.
      arrived.await(5, TimeUnit.SECONDS)
      exchange.sendResponseHeaders(204, -1)
      exchange.close()
    })
    server.start()
    val system = ActorSystem("remote-monitor-test")
    try {
      val settings = ClientSettings("m@h", s"http://127.0.0.1:${server.getAddress.getPort}/", maxConnections = 3)
      val remote = TypedActor(system).typedActorOf(RemoteMonitor(settings))
      val sent = (1 to 3).map(i => remote.sendMessage("m@h", Model.Message(NotifyLevel.INFO, "t", "s", s"m$i", DateTime.now)))
      assertTrue(arrived.await(3, TimeUnit.SECONDS))
      sent.foreach(Await.result(_, 5.seconds))
    } finally {
      Await.ready(system.terminate(), 5.seconds)
      server.stop(0)
    }
  }
}
