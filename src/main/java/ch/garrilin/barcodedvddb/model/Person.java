/*
 * Models a borrower with contact data, a loan limit in days and two loan figures, built through a
 * chain of constructors that each add fields to a shorter one. Identity rests on id alone, so
 * hashCode and equals agree, and toString gives the display name.
 */
package ch.garrilin.barcodedvddb.model;

/**
 * A person who can borrow products. loanedItemCount and hasOverdueItems are derived from view
 * PERSONINFO and never written back. Persons are equal when their ids are equal.
 */
public class Person implements Model {

	private long id;
	private String firstName;
	private String secondName;
	private String eMailAddress;
	private String phoneNumber;
	/**
	 * Loan limit in days; stays 0 with every constructor except the six-argument one.
	 */
	private int maxLoanDays;
	private int loanedItemCount;
	private boolean hasOverdueItems;

	public Person() {
	}

	public Person(long id) {
		this.id = id;
	}

	public Person(long id, String firstName, String secondName, String eMailAddress, String phoneNumber) {
		this(id);
		this.firstName = firstName;
		this.secondName = secondName;
		this.eMailAddress = eMailAddress;
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Calls the five-argument constructor for id and contact data, then adds maxLoanDays.
	 */
	public Person(long id, String firstName, String secondName, String eMailAddress, String phoneNumber, int maxLoanDays) {
		this(id, firstName, secondName, eMailAddress, phoneNumber);
		this.maxLoanDays = maxLoanDays;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getSecondName() {
		return this.secondName;
	}

	public void setSecondName(String secondName) {
		this.secondName = secondName;
	}

	public String geteMailAddress() {
		return this.eMailAddress;
	}

	public void seteMailAddress(String eMailAddress) {
		this.eMailAddress = eMailAddress;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getMaxLoanDays() {
		return this.maxLoanDays;
	}

	public void setMaxLoanDays(int maxLoanDays) {
		this.maxLoanDays = maxLoanDays;
	}

	public int getLoanedItemCount() {
		return this.loanedItemCount;
	}

	public void setLoanedItemCount(int loanedItemCount) {
		this.loanedItemCount = loanedItemCount;
	}

	public boolean hasOverdueItems() {
		return this.hasOverdueItems;
	}

	public void setHasOverdueItems(boolean hasOverdueItems) {
		this.hasOverdueItems = hasOverdueItems;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves; id 5 gives 5, and id
		// 2^32 gives 2^32 + 1, which the int cast turns into 1.
		return (int) (this.id ^ (this.id >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes rather than using instanceof keeps equals symmetric, since a subclass
		// instance never equals a plain Person.
		if (getClass() != obj.getClass())
			return false;
		Person other = (Person) obj;
		return this.id == other.id;
	}

	/**
	 * The name as shown to the user (toasts, spinners, filters): first and second name, trimmed.
	 */
	@Override
	public String toString() {
		// A null name becomes empty before joining, and the outer trim drops the space left by a
		// missing part: first "Ann" with second null gives "Ann", and both null give "".
		return ((this.firstName == null ? "" : this.firstName.trim()) + " "
				+ (this.secondName == null ? "" : this.secondName.trim())).trim();
	}
}
