/*
 * Loads CSV rules through CsvRules into a RulesHolder built on the shared ValidatorFactoryTest
 * factory, then checks the table order that refresh computes and the rules each table keeps.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.impl.csv.CsvRules;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class RulesHolderTest {

    /**
     * The rows below fill only the rule id, the English table name, the field code and the
     * Nullable, InTable, InColumn and Script cells.
     */
    private static final String HEADER = "检核规则序号,规则类型,检核表名(中文),检核表名(英文),数据项名称,数据项代码,"
            + "报送要求的定义描述,备注,Nullable,Length,Enumeration,InTable,InColumn,Script\n";

    @Test
    void ordersTablesAfterTheTablesTheyLookIntoAndDropsRulesThatAlwaysPass() throws IOException {
        RulesHolder holder = new RulesHolder(ValidatorFactoryTest.FACTORY);
        holder.refresh(CsvRules.load(new StringReader(HEADER
                + "A1,,,A,,F,,,,,,B,ID,\n"
                + "A2,,,A,,G,,,否,,,D,,\n"
                + "B1,,,B,,F,,,,,,,,\"exists(\"\"C\"\", \"\"ID\"\", $value)\"\n"
                + "C1,,,C,,F,,,否,,,,,\n"
                + "C2,,,C,,G,,,,,,C,ID,\n"
                + "D1,,,D,,F,,,否,,,,,\n"
                + "E1,,,E,,F,,,,,,,,\n")));

        // B1's exists call on C puts C before B, and A1's lookup into B.ID puts B before A. E,
        // whose only rule sets nothing, does not appear at all.
        assertThat(holder.getTables()).containsExactly("C", "B", "A", "D");
        // A2's InTable without InColumn keeps the rule but does not put D before A.
        assertThat(holder.getRules("A")).extracting(Rule::getId).containsExactly("A1", "A2");
        // C2 looks into its own table.
        assertThat(holder.getRules("C")).extracting(Rule::getId).containsExactly("C1", "C2");
        assertThat(holder.getRules("E")).isEmpty();
    }
}
