/*
 * Selects and switches among the variant bitrates of an HLS stream. The constructor sorts the
 * variants, picks a starting one according to an algorithm number, and steps it down until it fits
 * under maxBitrate. Switching happens in two phases. isBitrateSwitchNeeded, switchBitrateUp/Down
 * or setBitrateToPlay record a pendingIndex. doSwitchBitrate then applies it by restarting the
 * HlsClient at the media sequence of a given segment, and cancelBitrateSwitch discards it.
 * currentIndex and pendingIndex are positions in variants, which keeps the sorted order.
 */
package com.akamai.android.amplite.player;

import android.util.Log;

import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.hls.VariantItem;

import java.util.ArrayList;
import java.util.Arrays;

public class BitrateSelector {
		private ArrayList	variants			= new ArrayList();
		private int			currentIndex		= -1;
		private int			maxBitrate			= 8000000;
		private HlsClient	hlsClient;
		private SwitchState	switchState			= SwitchState.None;
		private int			pendingIndex		= -1;
		private boolean		manualSwitching		= true;
		private	int			startingBitrate;
		private final String logTag = "Android SDK Hardware Advanced - BitrateSelector";

		private enum SwitchState {
			None,
			SwitchUp,
			SwitchDown
		}

		public BitrateSelector(HlsClient hlsClient, VariantItem[] items, int newMaxBitrate, int algorithm, int algorithmValue) {
			this.hlsClient		= hlsClient;
			this.maxBitrate 	= newMaxBitrate;
			// The first item's bitrate, taken before sorting, is the fallback when the algorithm
			// is neither 0 nor 2, or when no video variant qualifies.
			int currentBitrate	= items[0].getBitrate();

			// Sorts by VariantItem's own ordering; all later index arithmetic relies on this
			// order.
			Arrays.sort(items);

			// Algorithm 0 keeps the last video variant below algorithmValue and stops at the first
			// one at or above it. For example, with 500000, 1000000 and 2000000 and a value of
			// 1500000, the result is 1000000.
			if (algorithm == 0) {
				for (int i = 0; i < items.length; i++) {
					int itemBitrate = items[i].getBitrate();
					// Variants with an empty video codec are skipped when choosing.
					if (!items[i].getVideoCodec().equalsIgnoreCase("")) {
						if (itemBitrate >= algorithmValue) {
							break;
						}
						currentBitrate = itemBitrate;
					}
				}
			} else if (algorithm == 2) {
				// Algorithm 2 picks the video variant nearest to algorithmValue, and ties keep the
				// earlier one. For example, 1048576 against 500000, 1000000 and 2000000 gives
				// 1000000, with a difference of 48576.
				int diff = Integer.MAX_VALUE;
				for (int i = 0; i < items.length; i++) {
					int itemBitrate = items[i].getBitrate();
					if (!items[i].getVideoCodec().equalsIgnoreCase("")) {
						int newDiff = Math.abs(algorithmValue - itemBitrate);
						if (newDiff < diff) {
							diff			= newDiff;
							currentBitrate	= itemBitrate;
						}
					}
				}
			}

			for (int i = 0; i < items.length; i++) {
				// The second BitrateInfo argument is true only when the video codec is empty and
				// the audio codec is not.
				if (items[i].getVideoCodec().equalsIgnoreCase("") && items[i].getAudioCodec().equalsIgnoreCase("")) {
					variants.add(new BitrateInfo(items[i].getBitrate(), false));
				} else {
					variants.add(new BitrateInfo(items[i].getBitrate(), items[i].getVideoCodec().equalsIgnoreCase("")));
				}

				// With duplicate bitrates, the earliest matching index wins.
				if (currentIndex == -1 && items[i].getBitrate() == currentBitrate) {
					currentIndex = i;
				}
			}

			// Steps down past variants above maxBitrate. If every variant is too high, the index
			// ends at -1 and startingBitrate becomes -1.
			while (currentIndex >= 0 && ((BitrateInfo) variants.get(currentIndex)).getBitrate() > maxBitrate) {
				currentIndex--;
			}

			if (currentIndex >= 0) {
				startingBitrate = ((BitrateInfo) variants.get(currentIndex)).getBitrate();
			} else {
				startingBitrate = -1;
			}

			Log.d(logTag, "Starting bitrate " + startingBitrate);
		}

		public void cancelBitrateSwitch() {
			pendingIndex = -1;
		}

		public void doSwitchBitrate(String segmentURL, int startPosition) {
			// Does nothing when no switch is pending or the pending index is already current. The
			// client restarts at the segment's media sequence and keeps its primary or backup
			// choice.
			if (pendingIndex == -1 || currentIndex == pendingIndex) {
				return;
			}
			currentIndex = pendingIndex;

			Log.d(logTag, "Bitrate is switched to " + ((BitrateInfo) variants.get(currentIndex)).getBitrate() + " for " + segmentURL);
			int index				= hlsClient.getMediaSequenceForSegment(segmentURL);
			Log.d(logTag, "currentMediaSequenceIndex = " + index);
			boolean playingPrimary	= hlsClient.isPlayingPrimary();
			hlsClient.stop(false);
			hlsClient.start(((BitrateInfo) variants.get(currentIndex)).getBitrate(), index, -1, startPosition, playingPrimary);

			pendingIndex = -1;
		}

		public int getCurrentBitrate() {
			// Returns currentIndex, a position in variants, not a bitrate value.
			return currentIndex;
		}

		public int getMaxBitrate() {
			return maxBitrate;
		}

		public int getStartingBitrate() {
			return startingBitrate;
		}

		public boolean isBitrateSwitchNeeded(String segmentUrl, int bitrateReported) {
			boolean result		= false;
			// Requires currentIndex >= 0; otherwise variants.get throws.
			int currentBitrate	= ((BitrateInfo) variants.get(currentIndex)).getBitrate();

			Log.d(logTag, "isBitrateSwitchNeeded: " + segmentUrl + " Current bitrate: " + currentBitrate + " . Reported bitrate:" + bitrateReported);
			if (!manualSwitching) {
				// In automatic mode, a reported rate below 110 percent of the current bitrate is
				// considered for a step down. A step down happens only when the next lower
				// variant's isEnabled is false; if it is true, the method returns false at once.
				if (bitrateReported < currentBitrate * 1.1) {
                    if (currentIndex == 0) {
                        result = false;
                    }
					else {
                        BitrateInfo currentBitrateInfo = ((BitrateInfo) variants.get(currentIndex - 1));
                        if (currentBitrateInfo.isEnabled()) {
                            return result;
                        } else {
                            BitrateInfo reportedBitrate = ((BitrateInfo) variants.get(currentIndex));
                            reportedBitrate.increaseReliability();

                            pendingIndex	= currentIndex - 1;
                            result			= true;
                        }
                    }
				} else {
					int newBitrateIndex		= currentIndex;
					BitrateInfo newBitrate	= null;
					// Looks for the highest variant with reported >= 110 percent of its bitrate,
					// and stops at the first one above maxBitrate. For example, with current
					// 1000000, reported 2500000 and variants 2000000 and 3000000, the 2000000
					// index is chosen because 2500000 >= 2200000 but is below 3300000.
					for (int i = currentIndex + 1; i < variants.size(); i++) {
						newBitrate = ((BitrateInfo) variants.get(i));
						if (bitrateReported >= newBitrate.getBitrate() * 1.1) {
							if (newBitrate.getBitrate() > maxBitrate) {
								break;
							}

							newBitrateIndex = i;
						}
					}

					if (newBitrate != null && newBitrate.getBitrate() != currentBitrate && (newBitrateIndex > currentIndex) && ((BitrateInfo) variants.get(newBitrateIndex)).canSwitch()) {
						pendingIndex	= newBitrateIndex;
						result			= true;
					}
				}
			} else if (switchState == SwitchState.SwitchUp || switchState == SwitchState.SwitchDown) {
				result = true;
			} else {
				result = false;
			}

			switchState = SwitchState.None;
			return result;
		}

		public void setBitrateToPlay(int bitrateToPlayIndex) {
			// Indexes of 0 or below are ignored. The direction is judged against pendingIndex, not
			// currentIndex, so with nothing pending (-1) any positive index counts as SwitchUp.
			if (bitrateToPlayIndex > 0) {
				if (bitrateToPlayIndex < pendingIndex) {
					switchState = SwitchState.SwitchDown;
				} else {
					switchState = SwitchState.SwitchUp;
				}
				pendingIndex = bitrateToPlayIndex;
				Log.d(logTag, "Bitrate is switched  manually");
			}
		}

		public void setManualBitrateSwitching(boolean hasManualSwitching) {
			manualSwitching = hasManualSwitching;

		}

		public void setMaxBitrate(int newMaxBitrate) {
			maxBitrate = newMaxBitrate;
		}

		public void switchBitrateDown() {
			if (currentIndex > 0) {
				pendingIndex	= currentIndex - 1;
				switchState		= SwitchState.SwitchDown;

				Log.d(logTag, "Bitrate is switched down manually");
			}
		}

		public void switchBitrateUp() {
			// An upward manual switch is refused when the next variant exceeds maxBitrate; a
			// downward one stops at index 0.
			if (currentIndex < variants.size() - 1 && ((BitrateInfo) variants.get(currentIndex + 1)).getBitrate() <= maxBitrate) {
				pendingIndex	= currentIndex + 1;
				switchState		= SwitchState.SwitchUp;

				Log.d(logTag, "Bitrate is switched up manually");
			}
		}

}
