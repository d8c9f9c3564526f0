// Small stand-in for EasingInterpolator's Ease (com.daasuu:EasingInterpolator, not served): the
// curves the code names.
package com.daasuu.ei;

public enum Ease {
    BACK_OUT
}
