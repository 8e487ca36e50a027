package com.velnelio.commons.utils.dns

import java.util.Hashtable
import javax.naming.Context
import javax.naming.directory.InitialDirContext

import scala.util.control.NonFatal

case class SRVRecord(priority: Int, weight: Int, port: Int, host: String)

object SRVRecord {

  /**
   * Looks up _service._proto.domain through the JDK's DNS provider; java.naming.provider.url
   * (e.g. dns://127.0.0.1:5353) picks the server, else the system's resolvers are used.
   * Records come sorted by priority, then by weight (heaviest first).
   */
  def resolve(domain: String, service: String = "feed", proto: String = "tcp"): Either[String, Seq[SRVRecord]] = {
    val name = s"_${service}._$proto.$domain"
    try {
      val env = new Hashtable[String, String]()
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory")
      Option(System.getProperty(Context.PROVIDER_URL)).foreach(env.put(Context.PROVIDER_URL, _))
      val context = new InitialDirContext(env)
      try {
        val attribute = context.getAttributes(name, Array("SRV")).get("SRV")
        if (attribute == null) Left(s"No SRV record for $name")
        else {
          val records = (0 until attribute.size()).map { i =>
            val Array(priority, weight, port, target) = attribute.get(i).toString.trim.split("\\s+")
            SRVRecord(priority.toInt, weight.toInt, port.toInt, target.stripSuffix("."))
          }
          Right(records.sortBy(record => (record.priority, -record.weight)))
        }
      } finally context.close()
    } catch {
      case NonFatal(e) => Left(s"SRV look-up of $name failed: $e")
    }
  }
}
