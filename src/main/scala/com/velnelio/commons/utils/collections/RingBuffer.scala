/*
 * Keeps at most capacity items in a queue, dropping the oldest on append, and exposes them
 * read-only as a Seq.
 */
package com.velnelio.commons.utils.collections

import scala.collection.mutable

/**
 * The last `capacity` items appended, oldest first.
 */
class RingBuffer[T](capacity: Int) extends Seq[T] {
  private val items = mutable.Queue.empty[T]

  def append(item: T): Unit = {
    // Drops first, so the size never exceeds capacity.
    if (items.size == capacity) items.dequeue()
    items.enqueue(item)
  }

  override def apply(index: Int): T = items(index)

  override def length: Int = items.length

  override def iterator: Iterator[T] = items.iterator
}
