/*
 * Keeps the latest auxiliary market values for one stream and turns them into client AuxData
 * objects on demand. Each decimal is held as a scale and value pair, and Decimals.InvalidScale
 * with value 0 marks an absent field. update replaces every field from an AuxData message.
 * updateDailyVolume patches only the volume from a Trade. auxData reads whatever the last calls
 * left behind.
 */
package eu.milaren.feed.client.impl.handler.state

import eu.milaren.feed.client.impl.handler.Decimals
import eu.milaren.feed.client.impl.model.AuxDataImpl
import eu.milaren.feed.proto.server.{AuxData, Trade}

/**
 * There is no initialized flag, so calling auxData before any update yields timestamp 0 with every
 * decimal field at the invalid-scale marker.
 */
private[state] class AuxDataState {
  private[this] var timestamp: Long = 0
  private[this] var limitLowScale: Int = Decimals.InvalidScale
  private[this] var limitLowValue: Long = 0
  private[this] var limitHighScale: Int = Decimals.InvalidScale
  private[this] var limitHighValue: Long = 0
  private[this] var openInterestScale: Int = Decimals.InvalidScale
  private[this] var openInterestValue: Long = 0
  private[this] var lastSessionCloseScale: Int = Decimals.InvalidScale
  private[this] var lastSessionCloseValue: Long = 0
  private[this] var sessionOpenScale: Int = Decimals.InvalidScale
  private[this] var sessionOpenValue: Long = 0
  private[this] var dailyVolumeScale: Int = Decimals.InvalidScale
  private[this] var dailyVolumeValue: Long = 0

  /**
   * This is a full replacement: a sub-message missing here clears the stored field instead of
   * keeping the old one. After each call the state matches this message alone.
   */
  def update(update: AuxData): Unit = {
    timestamp = update.getTimestamp
    val limitLow = update.getLimitLow
    if (limitLow == null) {
      limitLowScale = Decimals.InvalidScale
      limitLowValue = 0
    } else {
      limitLowScale = limitLow.getScale
      limitLowValue = limitLow.getValue
    }
    val limitHigh = update.getLimitHigh
    if (limitHigh == null) {
      limitHighScale = Decimals.InvalidScale
      limitHighValue = 0
    } else {
      limitHighScale = limitHigh.getScale
      limitHighValue = limitHigh.getValue
    }
    val openInterest = update.getOpenInterest
    if (openInterest == null) {
      openInterestScale = Decimals.InvalidScale
      openInterestValue = 0
    } else {
      openInterestScale = openInterest.getScale
      openInterestValue = openInterest.getValue
    }
    val lastSessionClosePrice = update.getLastSessionClosePrice
    if (lastSessionClosePrice == null) {
      lastSessionCloseScale = Decimals.InvalidScale
      lastSessionCloseValue = 0
    } else {
      lastSessionCloseScale = lastSessionClosePrice.getScale
      lastSessionCloseValue = lastSessionClosePrice.getValue
    }
    val sessionOpenPrice = update.getSessionOpenPrice
    if (sessionOpenPrice == null) {
      sessionOpenScale = Decimals.InvalidScale
      sessionOpenValue = 0
    } else {
      sessionOpenScale = sessionOpenPrice.getScale
      sessionOpenValue = sessionOpenPrice.getValue
    }
    val dailyTradingVolume = update.getDailyTradingVolume
    if (dailyTradingVolume == null) {
      dailyVolumeScale = Decimals.InvalidScale
      dailyVolumeValue = 0
    } else {
      dailyVolumeScale = dailyTradingVolume.getScale
      dailyVolumeValue = dailyTradingVolume.getValue
    }
  }

  /**
   * Unlike update, a Trade without a daily volume leaves the stored volume untouched. For example,
   * the volume from the last AuxData survives a trade that carries none, but a trade that carries
   * one overwrites it.
   */
  def updateDailyVolume(trade: Trade): Unit = {
    val dailyTradingVolume = trade.getDailyTradingVolume
    if (dailyTradingVolume == null) return
    dailyVolumeScale = dailyTradingVolume.getScale
    dailyVolumeValue = dailyTradingVolume.getValue
  }

  /**
   * Builds a fresh AuxDataImpl from the current primitive fields on each call. Later updates do
   * not change a result that has already been handed out.
   */
  def auxData: eu.milaren.feed.client.AuxData = {
    new AuxDataImpl(timestamp, limitLowScale, limitLowValue, limitHighScale, limitHighValue,
      openInterestScale, openInterestValue, lastSessionCloseScale, lastSessionCloseValue,
      sessionOpenScale, sessionOpenValue, dailyVolumeScale, dailyVolumeValue)
  }
}
