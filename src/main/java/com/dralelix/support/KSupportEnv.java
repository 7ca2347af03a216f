package com.dralelix.support;

/**
 * Holds the Environment that names the reporter's files and limits.
 */
public class KSupportEnv {

    public interface Environment {
        /** Asset copied to the files directory on each init. */
        String getDataFileName();

        /** INI asset with the [common] server entries and the per-event sections. */
        String getConfigFileName();

        /** Directory, under the files directory, of the records kept for a batch. */
        String getCacheDirName();

        String getPreferencesName();

        /** Most records kept for a batch. */
        int getCacheLimit();

        /** Most records sent in one batch. */
        int getBatchLimit();

        /** Milliseconds between batches on wifi. */
        int getShortInterval();

        /** Milliseconds between batches on other networks. */
        int getLongInterval();
    }

    private Environment environment;

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
