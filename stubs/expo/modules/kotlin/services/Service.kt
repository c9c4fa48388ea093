/* Stand-in for Expo's service type (expo-modules-core). */
package expo.modules.kotlin.services

interface Service
