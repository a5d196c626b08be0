package de.fenbetia.desktopclient.ui.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.EngineOptions;

import de.fenbetia.desktopclient.TestApplication;
import de.fenbetia.desktopclient.core.settings.ApplicationProperties;
import de.fenbetia.desktopclient.core.settings.ApplicationPropertiesProvider;
import de.fenbetia.desktopclient.core.util.FileUtils;

import java.util.function.Consumer;

/**
 * The program's BrowserBuilderFactory for tests behind the licence check: its builders make the
 * stand-in Browser straight from the built options, where the program asks Engine.newInstance,
 * which the JxBrowser stand-in refuses. Everything else (options, crash listener) is the program's.
 * A test supplies it in place of the bean, wires it from the scope as the generated builder would,
 * and may play the page in onBuild, which runs before the browser loads anything.
 */
public class StandInBrowserBuilderFactory extends BrowserBuilderFactory {

    public Consumer<Browser> onBuild = browser -> {
    };

    public StandInBrowserBuilderFactory() {
        super(new RenderingModeProvider(), null, null, null);
    }

    public void wire(TestApplication app) {
        applicationPropertiesProvider = app.get(ApplicationPropertiesProvider.class);
        store = app.store;
        fileUtils = app.get(FileUtils.class);
    }

    @Override
    protected BrowserBuilder createBuilder(EngineOptions.Builder options, ApplicationProperties properties) {
        return new BrowserBuilder(options, properties, store) {
            @Override
            public Browser build() {
                Browser browser = new Browser(builder.build());
                registerBrowserCrashListener(browser);
                onBuild.accept(browser);
                return browser;
            }
        };
    }
}
