package com.ralnevan.android.shellappsdk.util;

/**
 * The Result class makes explicit the results that can successfully
 * be returned from functions as well as the errors they might generate.
 *
 * It is up to the callers to evaluate the result and handle both cases
 * accordingly.
 */
public abstract class Result {

    Result(){
    };

    /**
     * @return an instance of Success Result
     */
    public static Result success(Object value) {
        return new Success(value);
    }

    /**
     * @return an instance of Failure Result
     */
    public static Result failure(Object value) {
        return new Failure(value);
    }

    /**
     * Evaluate whether it is a Success or Failure
     */
    public abstract boolean isSuccess();

    /**
     * @return the value for Success
     */
    public abstract Object getSuccessValue();

    /**
     * @return the value for Failure
     */
    public abstract Object getFailureValue();

    /**
     * A specialization of Result that can be used to represent
     * successfully returned values.
     *
     */
    public static class Success extends Result {

        private Object value;

        /**
         * Default constructor.
         *
         * @param value A successfully returned value
         */
        Success(Object value) {
            this.value = value;
        }

        /**
         * Returns true.
         *
         */
        public boolean isSuccess() {
            return true;
        }

        /**
         * Returns the contained successfully returned value
         *
         * @return the contained value
         */
        public Object getSuccessValue() {
            return value;
        }

        /**
         * Always throws exception.
         *
         * Instance of Success has no failure value.
         *
         * @throws UnsupportedOperationException Success does not have a failure value
         */
        public Object getFailureValue() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A specialization of Result that can be used to represent
     * failure related return values.
     *
     */
    public static class Failure extends Result {

        private Object value;

        /**
         * Default constructor.
         *
         * @param value the value representing the failure
         */
        Failure(Object value) {
            this.value = value;
        }

        /**
         * Returns false.
         *
         * This instance is Failure, it is never Success.
         */
        public boolean isSuccess() {
            return false;
        }

        /**
         * Always throws UnsupportedOperationException.
         *
         * Instance of Failure has no success value.
         *
         * @throws UnsupportedOperationException Failure does not have a success value
         */
        public Object getSuccessValue() {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns the contained failure value.
         *
         * @return the contained value
         */
        public Object getFailureValue() {
            return value;
        }
    }

}
