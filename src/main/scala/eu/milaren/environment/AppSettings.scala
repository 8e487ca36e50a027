package eu.milaren.environment

import java.net.InetAddress

import com.typesafe.config.Config

/**
 * Where the program runs and what it is: milaren.app.host (this machine's host name when unset) and
 * milaren.app.module.
 */
class AppSettings(config: Config) {
  val host: String =
    if (config.hasPath("milaren.app.host")) config.getString("milaren.app.host")
    else InetAddress.getLocalHost.getHostName

  val module: String = config.getString("milaren.app.module")
}
