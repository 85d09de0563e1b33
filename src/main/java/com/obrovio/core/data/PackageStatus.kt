/*
 * Gives each package status a fixed integer code from 1 to 12, where each code equals the
 * constant's ordinal plus one.
 */
package com.obrovio.core.data

enum class PackageStatus(val status: Int){
  Receiving(1),// 1
  Received(2), // 2
  Merging(3),// 3
  MergingError(4), // 4
  Merged(5), // 5
  PreProcessing(6), // 6
  PreProcessingError(7), // 7
  PreProcessed(8), // 8
  Processing(9), // 9
  ProcessingError(10), // 10
  Processed(11), // 11
  ProcessedWithErrors(12) // 12
}
