package com.qualavel;

/**
 * How often MobPush opens its url: once on the first launch, at every launch, or never.
 */
public enum LaunchType {
    ONCE,
    EVERY,
    DISABLE
}
