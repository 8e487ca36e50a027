/*
 * Tests how diffs act on a Module, as pure functions from one state to the next, and how they and
 * the snapshots and notifications from JsonOutput render to JSON. Rendered output goes through
 * RawJsonValue.propsFormatter and is parsed back with spray-json, so assertions compare JsValues
 * and not text.
 */
package eu.milaren.monitor.client.http.akka

import eu.milaren.businesslog.RawJsonValue
import eu.milaren.monitor.client.{IndicatorStatus, NotifyLevel}
import eu.milaren.monitor.client.http.akka.Model._
import eu.milaren.monitor.client.http.akka.StateDiffs._
import eu.milaren.monitor.client.http.akka.json.JsonOutput
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import spray.json._
import spray.json.DefaultJsonProtocol._

class StateDiffsTest {
  private val t0 = new DateTime(2020, 1, 1, 0, 0)
  private def indicator(status: IndicatorStatus, at: DateTime = t0, resourceId: Option[String] = None) =
    Indicator("feed", resourceId, IndicatorState(status, status.toString, "type", "description", at))

  /**
   * Parsing back makes comparisons ignore key order and whitespace.
   */
  private def json(o: Any): JsValue = RawJsonValue.propsFormatter(o).parseJson

  @Test def diffsApplyToTheState(): Unit = {
    val ok = indicator(IndicatorStatus.OK)
    val state = Module(Map(Seq("a") -> ok))

    // Only the timestamp differs: the state is left as it was, old timestamp included.
    assertSame(state, IndicatorUpdate(Seq("a"), ok.copy(state = ok.state.copy(timestamp = t0.plusHours(1))))(state))
    val failed = indicator(IndicatorStatus.ERROR, t0.plusHours(1))
    // A status change replaces the indicator, and its new timestamp comes with it.
    assertEquals(Map(Seq("a") -> failed), IndicatorUpdate(Seq("a"), failed)(state).indicators)
    val withResource = indicator(IndicatorStatus.OK, resourceId = Some("r"))
    // Status and timestamp match here and only resourceId differs, yet the indicator is still
    // replaced.
    assertEquals(withResource, IndicatorUpdate(Seq("a"), withResource)(state).indicators(Seq("a")))

    assertEquals(Module(), IndicatorRemoval(Seq("a"))(state).copy(properties = Map()))
    // Removing a path that is not there leaves an equal state.
    assertEquals(state, IndicatorRemoval(Seq("b"))(state))

    // Applied innermost first: q=0, then p=1, then p=2 overwrites p while q survives.
    val props = SetProperty("p", RawJsonValue("2"))(SetProperty("p", RawJsonValue("1"))(SetProperty("q", RawJsonValue("0"))(state)))
    assertEquals(Map("p" -> RawJsonValue("2"), "q" -> RawJsonValue("0")), props.properties)
    // A heartbeat changes nothing and returns the very same instance.
    assertSame(state, Heartbeat(state))
  }

  @Test def diffsRenderWhatChanged(): Unit = {
    val from = Module(
      Map(Seq("same") -> indicator(IndicatorStatus.OK), Seq("changed") -> indicator(IndicatorStatus.OK), Seq("gone") -> indicator(IndicatorStatus.OK)),
      Map("kept" -> RawJsonValue("1"), "changed" -> RawJsonValue("1")))
    val to = Module(
      Map(Seq("same") -> indicator(IndicatorStatus.OK), Seq("changed") -> indicator(IndicatorStatus.ERROR), Seq("new", "x") -> indicator(IndicatorStatus.OK, resourceId = Some("r"))),
      Map("kept" -> RawJsonValue("1"), "changed" -> RawJsonValue("""{"a":[1,"b"]}""")))

    // Expected: only the changed property, and only the changed, added and removed indicators;
    // "same" and "kept" are left out.
    val diff = json(FullDiff(from, to).render).asJsObject.fields
    assertEquals(JsObject("changed" -> JsObject("a" -> JsArray(JsNumber(1), JsString("b")))), diff("properties"))
    // Paths are sequences, so each rendered indicator is keyed by its JSON array path.
    val byPath = diff("indicators").asInstanceOf[JsArray].elements.map(i => i.asJsObject.fields("path") -> i).toMap
    // "new,x" is the two-element path Seq("new", "x") joined for comparison.
    assertEquals(Set("changed", "new,x", "gone"), byPath.keySet.map(_.asInstanceOf[JsArray].elements.map(_.convertTo[String]).mkString(",")))
    // A removed indicator renders as just its path and removed: true.
    assertEquals(JsObject("path" -> JsArray(JsString("gone")), "removed" -> JsTrue), byPath(JsArray(JsString("gone"))))
    // An added indicator carries every field; status and statusName are both "OK" because the
    // helper uses status.toString as the name.
    assertEquals(
      JsObject("path" -> JsArray(JsString("new"), JsString("x")), "type" -> JsString("feed"), "resourceId" -> JsString("r"),
        "status" -> JsString("OK"), "statusName" -> JsString("OK"), "statusType" -> JsString("type"),
        "description" -> JsString("description"), "timestamp" -> JsString(t0.toString)),
      byPath(JsArray(JsString("new"), JsString("x"))))
    assertEquals("ERROR", byPath(JsArray(JsString("changed"))).asJsObject.fields("status").convertTo[String])

    // A snapshot is everything there is.
    val snapshot = json(JsonOutput.renderModule(to)).asJsObject.fields
    assertEquals(3, snapshot("indicators").asInstanceOf[JsArray].elements.size)
    assertEquals(Set("kept", "changed"), snapshot("properties").asJsObject.fields.keySet)
    // Diffing a state with itself still renders both keys, as an empty array and an empty object.
    assertEquals(JsObject("indicators" -> JsArray(), "properties" -> JsObject()), json(FullDiff(to, to).render))
    // The embedded quote survives the round trip, so fromJsonWritable yields a properly escaped
    // JSON string.
    assertEquals(JsObject("properties" -> JsObject("p" -> JsString("a\"b"))), json(SetProperty("p", RawJsonValue.fromJsonWritable("a\"b")).render))
  }

  @Test def notificationsRenderWithTheirModule(): Unit = {
    // An incident renders flat, with the module name added beside its own fields.
    assertEquals(
      JsObject("module" -> JsString("m"), "type" -> JsString("t"), "key" -> JsString("k"), "subject" -> JsString("s"),
        "message" -> JsString("text"), "timestamp" -> JsString(t0.toString)),
      json(JsonOutput.renderIncident("m", Incident("t", "k", "s", "text", t0))))
    // A message's level renders as the name of its NotifyLevel.
    assertEquals(JsString("WARNING"), json(JsonOutput.renderMessage("m", Message(NotifyLevel.WARNING, "t", "s", "text", t0))).asJsObject.fields("level"))
  }
}
