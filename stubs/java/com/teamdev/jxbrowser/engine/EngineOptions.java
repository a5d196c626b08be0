/*
 * Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.EngineOptions: the immutable options an
 * engine is created from, built through EngineOptions.newBuilder(renderingMode). Each scheme maps
 * to the InterceptUrlRequestCallback that answers its requests.
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike JxBrowser's EngineOptions, this is a record, so equals and hashCode compare every
 * component, and Navigation finds a scheme's callback through the schemes() accessor.
 */
public record EngineOptions(RenderingMode renderingMode, Path userDataDir, boolean touchMenuDisabled,
                            List<String> switches, String licenseKey, Integer remoteDebuggingPort,
                            Map<Scheme, InterceptUrlRequestCallback> schemes) {

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    public static final class Builder {
        private final RenderingMode renderingMode;
        private Path userDataDir;
        private boolean touchMenuDisabled;
        private final List<String> switches = new ArrayList<>();
        private String licenseKey;
        private Integer remoteDebuggingPort;
        private final Map<Scheme, InterceptUrlRequestCallback> schemes = new HashMap<>();

        private Builder(RenderingMode renderingMode) {
            this.renderingMode = renderingMode;
        }

        public Builder userDataDir(Path userDataDir) {
            this.userDataDir = userDataDir;
            return this;
        }

        public Builder disableTouchMenu() {
            this.touchMenuDisabled = true;
            return this;
        }

        public Builder addSwitch(String chromiumSwitch) {
            this.switches.add(chromiumSwitch);
            return this;
        }

        public Builder licenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder remoteDebuggingPort(int port) {
            this.remoteDebuggingPort = port;
            return this;
        }

        public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback) {
            this.schemes.put(scheme, callback);
            return this;
        }

        public EngineOptions build() {
            return new EngineOptions(renderingMode, userDataDir, touchMenuDisabled, List.copyOf(switches),
                    licenseKey, remoteDebuggingPort, Map.copyOf(schemes));
        }
    }
}
