/*
 * Compares two strings under a named operator: numerically when both sides parse as numbers,
 * otherwise with String.compareTo. Operators may be symbols or words (eq, ne, gt, lt, gte, lte)
 * and are matched without regard to case; an unknown operator logs a warning and gives false.
 * evaluateCondition reads the operands and the operator from a map under the keys "lhs", "rhs" and
 * "operator".
 */
package app.nodes;

import app.util2.Logger;

import java.util.Map;

public class ConditionEvaluator
{
   private static boolean compareNumbers(String lhs, String rhs, String operator)
   {
      // evaluate calls this only when both sides are numeric. Here "=~" gives false, whereas
      // compareStrings throws for it.
      double left = Double.parseDouble(lhs);
      double right = Double.parseDouble(rhs);

      if (operator.equalsIgnoreCase("=") || operator.equalsIgnoreCase("==") || operator.equalsIgnoreCase("equals") || operator.equalsIgnoreCase("e") || operator.equalsIgnoreCase("eq"))
         return left == right;

      else if (operator.equalsIgnoreCase("!=") || operator.equalsIgnoreCase("notequals") || operator.equalsIgnoreCase("not equals") || operator.equalsIgnoreCase("ne"))
         return left != right;

      else if (operator.equalsIgnoreCase("=~"))
         return false;

      else if (operator.equalsIgnoreCase("gt"))
         return left > right;

      else if (operator.equalsIgnoreCase("lt"))
         return left < right;

      else if (operator.equalsIgnoreCase("gte"))
         return left >= right;

      else if (operator.equalsIgnoreCase("lte"))
         return left <= right;

      Logger.warnFormat("ConditionEvaluator", "Unrecognized operator: %s.", operator);
      return false;
   }

   private static boolean compareStrings(String lhs, String rhs, String operator)
   {
      // The gte and lte tests are negations that reduce to compareTo >= 0 and compareTo <= 0. For
      // gte with "b" and "a", compareTo is 1, the inner test is false and the result is true; with
      // "a" and "b", compareTo is -1 and the result is false.
      if (operator.equalsIgnoreCase("=") || operator.equalsIgnoreCase("==") || operator.equalsIgnoreCase("equals") || operator.equalsIgnoreCase("e") || operator.equalsIgnoreCase("eq"))
         return lhs.equals(rhs);

      else if (operator.equalsIgnoreCase("!=") || operator.equalsIgnoreCase("notequals") || operator.equalsIgnoreCase("not equals") || operator.equalsIgnoreCase("ne"))
         return !lhs.equals(rhs);

      else if (operator.equalsIgnoreCase("=~"))
         throw new UnsupportedOperationException("Sorry, the '=~' operator isn't implemented yet.");

      else if (operator.equalsIgnoreCase("gt"))
         return lhs.compareTo(rhs) > 0;

      else if (operator.equalsIgnoreCase("lt"))
         return lhs.compareTo(rhs) < 0;

      else if (operator.equalsIgnoreCase("gte"))
         return !(lhs.compareTo(rhs) <= 0 && lhs.compareTo(rhs) != 0);

      else if (operator.equalsIgnoreCase("lte"))
         return !(lhs.compareTo(rhs) >= 0 && lhs.compareTo(rhs) != 0);

      Logger.warnFormat("ConditionEvaluator", "Unrecognized operator: %s.", operator);
      return false;
   }

   public static boolean evaluateCondition(Map<String, String> map)
   {
      String lhs = map.get("lhs");
      String rhs = map.get("rhs");
      String operator = map.get("operator");

      // The condition passes when any of the three entries is missing.
      if (lhs == null || rhs == null || operator == null)
         return true;

      return evaluate(lhs, rhs, operator);
   }

   private static boolean evaluateExists(String lhs, String rhs)
   {
      throw new UnsupportedOperationException("Sorry - the 'exists' operator isn't implemented yet.");
   }

   public static boolean evaluate(String lhs, String rhs, String operator)
   {
      // "exists" is checked before anything else, and evaluateExists always throws
      // UnsupportedOperationException.
      if (operator.equalsIgnoreCase("exists"))
         return evaluateExists(lhs, rhs);

      // Choosing numbers changes results: "10" gt "9" is true as numbers, while
      // "10".compareTo("9") is negative as strings.
      if (isNumeric(lhs) && isNumeric(rhs))
         return compareNumbers(lhs, rhs, operator);
      return compareStrings(lhs, rhs, operator);
   }

   /**
    * Anything Float.parseFloat accepts, such as "1e3" or "-0.5", counts as numeric.
    */
   private static boolean isNumeric(String value)
   {
      try
      {
         Float.parseFloat(value);
         return true;
      }

      catch (NumberFormatException e)
      {
         return false;
      }
   }


}
