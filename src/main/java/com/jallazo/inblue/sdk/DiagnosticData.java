package com.jallazo.inblue.sdk;

/**
 * A TRX's remote diagnostic counters.
 */
public class DiagnosticData {
    public int numberTrxReset;
    public int numberCcReset;
    public int numberSuccessfulCommands;
    public int numberFailedCommands;
    public long tCount;
    public long dateLastSync;
    public int synchronizationState;
    public int swVersionCc;
    public int swVersionRl78;
    public long timeSinceReset;

    public static class Builder {
        private final DiagnosticData d = new DiagnosticData();

        public Builder setNumberTrxReset(int value) {
            d.numberTrxReset = value;
            return this;
        }

        public Builder setNumberCcReset(int value) {
            d.numberCcReset = value;
            return this;
        }

        public Builder setNumberSuccessfulCommands(int value) {
            d.numberSuccessfulCommands = value;
            return this;
        }

        public Builder setNumberFailedCommands(int value) {
            d.numberFailedCommands = value;
            return this;
        }

        public Builder setTCount(long value) {
            d.tCount = value;
            return this;
        }

        public Builder setDateLastSync(long value) {
            d.dateLastSync = value;
            return this;
        }

        public Builder setSynchronizationState(int value) {
            d.synchronizationState = value;
            return this;
        }

        public Builder setSwVersionCc(int value) {
            d.swVersionCc = value;
            return this;
        }

        public Builder setSwVersionRl78(int value) {
            d.swVersionRl78 = value;
            return this;
        }

        public Builder setTimeSinceReset(long value) {
            d.timeSinceReset = value;
            return this;
        }

        public DiagnosticData build() {
            return d;
        }
    }
}
