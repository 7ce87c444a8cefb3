/*
 * Pairs a metadata name with its value, marshalled as name and value child elements, and supplies
 * the order in which attribute lists are sorted.
 */
package orchestrator.entities;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One metadata attribute of a sample: its name and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Attribute {

    private String name;
    private String value;

    public Attribute() {
    }

    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Orders attributes by name, then by value.
     */
    public static Comparator<Attribute> getComparator() {
        // For example, cell/K562, antibody/CTCF, cell/HeLa sort to antibody/CTCF, cell/HeLa,
        // cell/K562. A null name or value throws NullPointerException during comparison.
        return Comparator.comparing((Attribute a) -> a.name).thenComparing(a -> a.value);
    }
}
