// Stand-in for React Native's ViewManager; the app has no native views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
