/* Stand-in for react-native-svg's React package: a bare package of the right type. */
package com.horcrux.svg

import com.facebook.react.ReactPackage

class SvgPackage : ReactPackage
