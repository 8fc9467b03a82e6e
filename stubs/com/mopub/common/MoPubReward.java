/* Stand-in for the MoPub ad SDK (not the real SDK): it shows and fills no ad. */
package com.mopub.common;

/** The reward of a finished video; the stand-in never has one to give. */
public class MoPubReward {
}
