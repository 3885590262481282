/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): a change to the running configuration. */
package io.fotoapparat.configuration;

import io.fotoapparat.selector.Selector;

public class UpdateConfiguration {
    Selector<String> flash;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final UpdateConfiguration update = new UpdateConfiguration();

        public Builder flash(Selector<String> selector) {
            update.flash = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return update;
        }
    }
}
