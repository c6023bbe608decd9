/*
 * Lists every profile field with its display label and default audience. ProfileAudiences falls
 * back to a field's default when no choice is stored and writes only non-default choices to JSON,
 * so changing a default changes what users without a saved choice share.
 */
package com.renvotro.midnightmessenger.signalpilot

/**
 * Saved choices are matched by constant name when read back, so renaming a constant silently drops
 * saved choices for that field.
 */
enum class ProfileField(val label: String, val default: Audience) {
    NAME("Name", Audience.EVERYONE),
    PRONOUNS("Pronouns", Audience.EVERYONE),
    PHOTO("Main photo", Audience.EVERYONE),
    BIO("Bio", Audience.EVERYONE),
    PHOTOS("More photos", Audience.EVERYONE),
    INTERESTS("Interests", Audience.EVERYONE),
    LANGUAGES("Languages", Audience.EVERYONE),
    PROMPTS("Prompts", Audience.EVERYONE),
    LOOKING_FOR("Looking for", Audience.EVERYONE),
    AGE("Age", Audience.CONTACTS),

    LOCATION("Location", Audience.CONTACTS),
    WORK("Work", Audience.CONTACTS),
    COMPANY("Company", Audience.CONTACTS),
    EDUCATION("Education", Audience.CONTACTS),
    HEIGHT("Height", Audience.CONTACTS),
    WEIGHT("Weight", Audience.CONTACTS),
    RELATIONSHIP("Relationship", Audience.CONTACTS),
    DRINKS("Drinks", Audience.CONTACTS),
    SMOKES("Smokes", Audience.CONTACTS),
    KIDS("Kids", Audience.CONTACTS),
    PETS("Pets", Audience.CONTACTS),
    WEBSITE("Website", Audience.CONTACTS),
    LINKS("Links", Audience.CONTACTS),
    WALLETS("Wallets", Audience.CONTACTS),

    AREA("Approximate area (about 1 mile)", Audience.EVERYONE),
    /**
     * Not a basic field, so ProfileBasics.limit caps it at MUTUAL, the same as its default.
     */
    NEIGHBORHOOD("Neighborhood", Audience.MUTUAL),

    /** Sent to nobody. */
    EMAIL("Email", Audience.ONLY_ME),
    PHONE("Phone", Audience.ONLY_ME),
}
