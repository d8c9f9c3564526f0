// Stand-in for Firebase JobDispatcher's Job and its Builder.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;
    private final Trigger trigger;
    private final int[] constraints;
    private final boolean replaceCurrent;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        trigger = builder.trigger;
        constraints = builder.constraints;
        replaceCurrent = builder.replaceCurrent;
    }

    @Override
    public String getTag() {
        return tag;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    Trigger getTrigger() {
        return trigger;
    }

    int[] getConstraints() {
        return constraints;
    }

    boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Trigger trigger = Trigger.NOW;
        private int[] constraints = new int[0];
        private boolean replaceCurrent;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
