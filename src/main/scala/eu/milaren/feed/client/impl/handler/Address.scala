/*
 * Turns a feed URL into an address that can be resolved to a socket address on demand and named
 * for metrics. apply accepts only the feed scheme, then picks Tcp when the URL gives a positive
 * port and SRV when the port is omitted. Any other shape throws IOException. SRV repeats its DNS
 * lookup on every resolve call.
 */
package eu.milaren.feed.client.impl.handler

import java.io.IOException
import java.net.{InetSocketAddress, URI}

import com.velnelio.commons.utils.dns.SRVRecord

private[impl] sealed trait Address {
  def resolve: InetSocketAddress
  def url: String
  def metricName: String
}

private[impl] object Address {
  def apply(url: String): Address = {
    // Decode URL
    val uri = new URI(url)
    val scheme = uri.getScheme
    require(scheme != null && scheme == "feed", s"Invalid scheme: $scheme")
    // A URL without a port gives -1 and goes to SRV, while a port of 0 or a missing host falls
    // through to the error case.
    uri.getPort match {
      // If port is omitted, let's use srv dns
      case -1 if uri.getHost != null => SRV(uri.getHost, url)
      case port if uri.getHost != null && port > 0 => Tcp(uri.getHost, port, url)
      case _ => throw new IOException(s"Malformed URL: $url")
    }
  }

  private def hostToMetric(host: String): String = {
    // For example, host a.b.corp.example with port 7000 gives the Tcp metric name a-b-7000.
    host.replaceAllLiterally(".corp.example", "").replaceAllLiterally(".", "-")
  }

  // Already resolved address, just host and port
  case class Tcp(host: String, port: Int, rawUrl: String) extends Address {
    override def resolve = new InetSocketAddress(host, port)
    override def metricName: String = s"${hostToMetric(host)}-$port"
    override def url: String = rawUrl
  }

  // Address should be resolved through DNS SRV record
  case class SRV(domain: String, rawUrl: String) extends Address {
    override def resolve: InetSocketAddress = {
      SRVRecord.resolve(domain, service = "feed", proto = "tcp") match {
        // This case matches only a single-record result; zero or several records fall to the next
        // case.
        case Right(Seq(record)) =>
          new InetSocketAddress(record.host, record.port)
        case Right(records) =>
          throw new IOException(s"Error while resolving $domain: expected one entry, got $records")
        case Left(error) =>
          throw new IOException(s"Error while resolving $domain: $error")
      }
    }
    override def metricName: String = hostToMetric(domain)
    override def url: String = rawUrl
  }
}
