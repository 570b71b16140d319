/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.apiv2.securityDeposit;

/** Unchangeable SecurityDepositCancelInput, made through its builder. */
public final class ImmutableSecurityDepositCancelInput implements SecurityDepositCancelInput {

    private final String cancelReason;

    private ImmutableSecurityDepositCancelInput(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    @Override
    public String getCancelReason() {
        return cancelReason;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String cancelReason;

        public Builder cancelReason(String cancelReason) {
            this.cancelReason = cancelReason;
            return this;
        }

        public ImmutableSecurityDepositCancelInput build() {
            return new ImmutableSecurityDepositCancelInput(cancelReason);
        }
    }
}
