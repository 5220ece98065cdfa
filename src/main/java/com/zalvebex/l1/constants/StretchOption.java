/*
 * Stretch choices for content, where NONE is kept separate from an explicit NO_STRETCH.
 */
package com.zalvebex.l1.constants;

public enum StretchOption {
    NONE,
    STRECH,
    NO_STRETCH;
}
