package eu.milaren.feed.client.cli

/**
 * Starts the JSON pipe client; the process ends when standard input ends.
 */
object Main {
  def main(args: Array[String]): Unit = {
    new FeedHandler().join()
    sys.exit(0)
  }
}
