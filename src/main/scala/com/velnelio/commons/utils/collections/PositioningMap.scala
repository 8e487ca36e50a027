package com.velnelio.commons.utils.collections

import scala.collection.mutable

/**
 * A map kept in key order whose entries are also addressed by their position in that order.
 */
class PositioningMap[K <: Comparable[K], V] {
  private val entries = mutable.ArrayBuffer.empty[(K, V)]

  private def search(key: K): Either[Int, Int] = {
    var low = 0
    var high = entries.size - 1
    while (low <= high) {
      val middle = (low + high) >>> 1
      val comparison = entries(middle)._1.compareTo(key)
      if (comparison < 0) low = middle + 1
      else if (comparison > 0) high = middle - 1
      else return Right(middle)
    }
    Left(low)
  }

  /** Adds or replaces the entry and returns the position it landed at. */
  def add(key: K, value: V): Int = search(key) match {
    case Right(position) =>
      entries(position) = (key, value)
      position
    case Left(position) =>
      entries.insert(position, (key, value))
      position
  }

  def contains(key: K): Boolean = search(key).isRight

  def itemAt(position: Int): Option[V] = entries.lift(position).map(_._2)

  def positionWithId(key: K): Option[Int] = search(key).right.toOption

  /** Removes the entry and returns the position it had, or -1 when there was none. */
  def remove(key: K): Int = search(key) match {
    case Right(position) =>
      entries.remove(position)
      position
    case Left(_) => -1
  }

  def size: Int = entries.size
}

object PositioningMap {
  def apply[K <: Comparable[K], V](): PositioningMap[K, V] = new PositioningMap[K, V]
}
