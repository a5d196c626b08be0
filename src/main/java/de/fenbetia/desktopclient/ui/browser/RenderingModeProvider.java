/*
 * Supplies the rendering mode for BrowserBuilderFactory.newBuilder() without arguments; every call
 * returns HARDWARE_ACCELERATED.
 */
package de.fenbetia.desktopclient.ui.browser;

import com.teamdev.jxbrowser.engine.RenderingMode;

import jakarta.inject.Provider;
import jakarta.inject.Singleton;

@Singleton
public class RenderingModeProvider implements Provider<RenderingMode> {
  @Override
  public RenderingMode get() {
    return RenderingMode.HARDWARE_ACCELERATED;
  }
}
