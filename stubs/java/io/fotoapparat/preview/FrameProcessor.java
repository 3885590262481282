/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): receives each preview frame. */
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
