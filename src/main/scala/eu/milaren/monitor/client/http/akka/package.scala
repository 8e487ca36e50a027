/*
 * Mixes Akka ask and pipe syntax into all code in this package.
 */
package eu.milaren.monitor.client.http

import _root_.akka.pattern._

package object akka extends AskSupport with PipeToSupport {

}
