/*
 * Runs UsageSynchroApplication end to end on a copy of the example IG test resource, in its ddl
 * and business modes, and checks the FSH logical models and PlantUML diagrams it writes. Each test
 * copies the resource directory, calls run with the -m mode and -ig path options, and then reads
 * the files written under the IG directory.
 */
package fr.fenralio.synchro

import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UsageSynchroApplicationTest {
    @TempDir
    lateinit var dir: File

    // each test runs on its own copy of the example IG directory, in a path that holds "sql"
    private val ig get() = File(dir, "mysql")

    @BeforeEach
    fun copyExample() {
        // The !! makes a missing /ig resource fail the setup before any test runs.
        File(javaClass.getResource("/ig")!!.toURI()).copyRecursively(ig)
    }

    private fun run(mode: String) = UsageSynchroApplication().run("-m", mode, "-ig", ig.path)

    private fun read(path: String) = File(ig, path).readText()

    @Test
    fun `ddl writes a logical model per table and the usage diagram of its tables`() {
        run("ddl")
        // The expected text ends with a blank line, and the whole file is compared, not fragments.
        assertEquals(
            """
            Logical: HrPerson
            Parent: Base
            Characteristics: #can-be-target
            Title: "HR.PERSON"
            Description: ""${'"'}
            A person employed by the company
            ""${'"'}

            * id 1..1 integer "Person identifier"
            * firstName 0..1 string "FIRST_NAME"
            * lastName 1..1 string "Last name"
            * name 0..1 string "NAME"
            * birthDate 0..1 date "BIRTH_DATE"
            * hiredAt 0..1 instant "HIRED_AT"
            * notes 0..1 string "NOTES"
            * departmentId 0..1 Reference(Department) "Department of the person"
            """.trimIndent() + "\n\n",
            read("input/fsh/logicals/StructureDefinition-HrPerson.fsh")
        )
        val department = read("input/fsh/logicals/StructureDefinition-Department.fsh")
        // The quotes around DEPARTMENT stay in the title, escaped with backslashes in the FSH
        // string.
        assertContains(department, "Logical: Department\nParent: Base\nCharacteristics: #can-be-target\nTitle: \"\\\"DEPARTMENT\\\"\"\nDescription: \"\"\"\nTable \"DEPARTMENT\" (DDL)\n")
        assertContains(department, "* label 1..1 string \"Department label\"\n* budget 0..1 decimal \"budget\"\n")
        val mpd = read("input/images-source/hr-mpd.plantuml")
        // Each column line shows its SQL type with a space before the size, then its nullability.
        assertContains(mpd, "entity HR.PERSON {\n  * {field} ID NUMBER (10) NOT NULL\n")
        assertContains(mpd, "  * {field} LAST_NAME VARCHAR2 (50) NOT NULL\n  * {field} NAME VARCHAR2 (100) NULL\n")
        assertContains(mpd, "entity DEPARTMENT {\n  * {field} id number (10) NOT NULL\n")
        // The foreign key is drawn as a zero-or-many to zero-or-one link from HR.PERSON to
        // DEPARTMENT.
        assertContains(mpd, "HR.PERSON }o..o| DEPARTMENT\n")
    }

    @Test
    fun `ddl merges a table into the logical model that SUSHI generated`() {
        run("ddl")
        // The second run sees a changed table: FIRST_NAME becomes NOT NULL, LAST_NAME nullable,
        // and PHOTO, GENDER and HEIGHT are new.
        File(ig, "input/sql/hr_person.sql").writeText(
            """
            CREATE TABLE HR.PERSON (
                ID NUMBER(10) NOT NULL,
                FIRST_NAME VARCHAR2(50) NOT NULL,
                LAST_NAME VARCHAR2(50),
                DEPARTMENT_ID NUMBER(10),
                PHOTO BLOB,
                GENDER CHAR(1),
                HEIGHT FLOAT,
                CONSTRAINT PERSON_DEPARTMENT_FK FOREIGN KEY (DEPARTMENT_ID) REFERENCES "DEPARTMENT" (ID)
            );
            COMMENT ON COLUMN HR.PERSON.GENDER IS 'Gender';
            """.trimIndent()
        )
        val json = File(ig, "fsh-generated/resources/StructureDefinition-HrPerson.json")
        // With the title gone from the JSON that SUSHI generated, the merged model has no Title
        // line.
        json.writeText(json.readText().replace(", \"title\": \"HR.PERSON\"", ""))
        run("ddl")
        val person = read("input/fsh/logicals/StructureDefinition-HrPerson.fsh")
        assertContains(person, "Description: \"\"\"\nA person employed by the company\n\"\"\"\n")
        // The first ddl run wrote no definition for id, so this multi-line one comes from the JSON
        // that SUSHI generated.
        assertContains(person, "* id 1..1 integer \"Person identifier\" \"\"\"\nTechnical identifier\nof the person\n\"\"\"\n")
        assertFalse(person.contains("Title:"))
        // An empty short label is written as "" so the definition keeps the second string
        // position.
        assertContains(person, "* firstName 1..1 string \"\" \"The \\\"first\\\" name\"\n")
        assertContains(person, "* lastName 0..1 string \"Last name\"\n")
        assertContains(person, "* departmentId 0..1 Reference(Department) \"Department of the person\"\n")
        // A new column with no comment takes its name as short label; BLOB maps to base64Binary,
        // CHAR to string and FLOAT to decimal.
        assertContains(person, "* photo 0..1 base64Binary \"PHOTO\"\n")
        assertContains(person, "* gender 0..1 string \"Gender\"\n")
        assertContains(person, "* height 0..1 decimal \"HEIGHT\"\n")
        assertFalse(person.contains("birthDate"))
        // without the JSON that SUSHI generates, an existing model is left as it is
        val department = read("input/fsh/logicals/StructureDefinition-Department.fsh")
        File(ig, "fsh-generated/resources/StructureDefinition-Department.json").delete()
        run("ddl")
        assertEquals(department, read("input/fsh/logicals/StructureDefinition-Department.fsh"))
    }

    @Test
    fun `business draws the target logical models and the tables and columns that the map reads`() {
        run("business")
        val logical = read("input/images-source/hr-logical.plantuml")
        assertContains(logical, "class Employee {\n  - {field} name: string 1..1\n")
        assertContains(logical, "class Organisation {\n")
        assertContains(logical, "Employee \"0\" o-- \"1\" Organisation\n")
        val map = read("input/images-source/hr-map.plantuml")
        // Only the columns the map reads appear, so HR.PERSON lists LAST_NAME and DEPARTMENT_ID
        // and no others.
        assertContains(
            map,
            "entity HR.PERSON {\n  * {field} LAST_NAME VARCHAR2 (50) NOT NULL\n  * {field} DEPARTMENT_ID NUMBER (10) NULL\n}\n"
        )
        assertContains(map, "entity DEPARTMENT {\n  * {field} label varchar2 (100) NOT NULL\n}\n")
        assertContains(map, "HR.PERSON }o..o| DEPARTMENT\n")
    }

    @Test
    fun `business without its map writes the logical diagram only`() {
        File(ig, "input/maps/hr.map").delete()
        run("business")
        assertTrue(File(ig, "input/images-source/hr-logical.plantuml").exists())
        assertFalse(File(ig, "input/images-source/hr-map.plantuml").exists())
    }

    @Test
    fun `an unknown mode is refused`() {
        // An unsupported mode raises an Exception whose message names that mode.
        val error = assertFailsWith<Exception> { run("xml") }
        assertEquals("xml is not supported !", error.message)
    }
}
