package com.ixravio.careaware.ibus.core.expression;

import java.util.ArrayList;
import java.util.List;

/**
 * The open "when" of an if / else-if chain, waiting for its statement.
 *
 * @param <S> source type
 */
public class WhenCondition<S> {

    private final List<PartialThenStatement.Branch<S>> branches;
    private final BooleanExpression<S> condition;

    WhenCondition(List<PartialThenStatement.Branch<S>> branches, BooleanExpression<S> condition) {
        this.branches = branches;
        this.condition = condition;
    }

    /**
     * @param statement run when the condition holds
     * @return the whole chain so far
     */
    public PartialThenStatement<S> then(ExecutionStatement<S> statement) {
        List<PartialThenStatement.Branch<S>> chain = new ArrayList<>(this.branches);
        chain.add(new PartialThenStatement.Branch<>(this.condition, statement));
        return new PartialThenStatement<>(chain);
    }

    /**
     * An if / else-if chain: runs the statement of the first branch whose condition holds.
     *
     * @param <S> source type
     */
    public static class PartialThenStatement<S> implements ExecutionStatement<S> {

        private final List<Branch<S>> branches;

        PartialThenStatement(List<Branch<S>> branches) {
            this.branches = branches;
        }

        /**
         * @return a condition for the next branch
         */
        public WhenCondition<S> elseWhen(BooleanExpression<S> condition) {
            return new WhenCondition<>(this.branches, condition);
        }

        /**
         * @param statement run when no branch holds
         * @return the complete chain
         */
        public ExecutionStatement<S> elseThen(ExecutionStatement<S> statement) {
            return s -> {
                if (!run(s)) {
                    statement.execute(s);
                }
            };
        }

        @Override
        public void execute(S source) {
            run(source);
        }

        private boolean run(S source) {
            for (Branch<S> branch : this.branches) {
                if (branch.condition.test(source)) {
                    branch.statement.execute(source);
                    return true;
                }
            }
            return false;
        }

        static class Branch<S> {
            final BooleanExpression<S> condition;
            final ExecutionStatement<S> statement;

            Branch(BooleanExpression<S> condition, ExecutionStatement<S> statement) {
                this.condition = condition;
                this.statement = statement;
            }
        }
    }
}
