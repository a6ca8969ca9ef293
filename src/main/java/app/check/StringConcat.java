/*
 * Appends the type and the name to the given builder and returns the builder's full text.
 */
package app.check;

public final class StringConcat {
    public static String concat(StringBuilder builder, String diagnosisType, String diseaseName) {
        return builder.append(diagnosisType).append(diseaseName).toString();
    }
}
