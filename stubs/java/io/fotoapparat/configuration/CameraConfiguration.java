/*
 * Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): the selectors applied to the
 * camera's parameters; a null selector leaves that parameter as the camera has it.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.Selector;

public class CameraConfiguration {
    public Selector<String> flash;
    public Selector<String> focusMode;
    public Selector<Resolution> photoResolution;
    public Selector<Resolution> previewResolution;
    public Selector<int[]> previewFpsRange;
    public Selector<Integer> sensorSensitivity;
    public FrameProcessor frameProcessor;

    public static Builder builder() {
        return new Builder();
    }

    /** A copy with the update's selectors in place of these. */
    public CameraConfiguration updatedWith(UpdateConfiguration update) {
        CameraConfiguration copy = new CameraConfiguration();
        copy.flash = update.flash != null ? update.flash : flash;
        copy.focusMode = focusMode;
        copy.photoResolution = photoResolution;
        copy.previewResolution = previewResolution;
        copy.previewFpsRange = previewFpsRange;
        copy.sensorSensitivity = sensorSensitivity;
        copy.frameProcessor = frameProcessor;
        return copy;
    }

    public static class Builder {
        private final CameraConfiguration configuration = new CameraConfiguration();

        public Builder photoResolution(Selector<Resolution> selector) {
            configuration.photoResolution = selector;
            return this;
        }

        public Builder previewResolution(Selector<Resolution> selector) {
            configuration.previewResolution = selector;
            return this;
        }

        public Builder focusMode(Selector<String> selector) {
            configuration.focusMode = selector;
            return this;
        }

        public Builder flash(Selector<String> selector) {
            configuration.flash = selector;
            return this;
        }

        public Builder previewFpsRange(Selector<int[]> selector) {
            configuration.previewFpsRange = selector;
            return this;
        }

        public Builder sensorSensitivity(Selector<Integer> selector) {
            configuration.sensorSensitivity = selector;
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            configuration.frameProcessor = frameProcessor;
            return this;
        }

        public CameraConfiguration build() {
            return configuration;
        }
    }
}
