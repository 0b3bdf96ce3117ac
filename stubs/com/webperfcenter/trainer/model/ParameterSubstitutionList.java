/* Stand-in for the outside load-test data model: the parameter substitutions of a request. */
package com.webperfcenter.trainer.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The parameter substitutions made in one request, in the order added.
 */
public class ParameterSubstitutionList implements Iterable<ParameterSubstitution> {

    private final List<ParameterSubstitution> substitutions = new ArrayList<>();

    /** Creates an empty list. */
    public ParameterSubstitutionList() {
    }

    /** Adds a substitution at the end. */
    public void add(ParameterSubstitution substitution) {
        substitutions.add(Objects.requireNonNull(substitution, "substitution"));
    }

    /** True when no substitution was added. */
    public boolean isEmpty() {
        return substitutions.isEmpty();
    }

    /** The substitutions in the order added (read only). */
    @Override
    public Iterator<ParameterSubstitution> iterator() {
        return Collections.unmodifiableList(substitutions).iterator();
    }
}
