package org.cyberix.admin.job;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;

import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

/** Electricity test data: a cycle, a subscription on a PDS with a meter, and readings. */
final class ElecFixture {

    private ElecFixture() {
    }

    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    static JobInstance jobInstance(EntityManager em, String code, String template, CustomFieldValues cfValues) {
        JobInstance job = new JobInstance();
        job.setCode(code);
        job.setJobTemplate(template);
        job.setCfValues(cfValues);
        em.persist(job);
        return job;
    }

    static BillingCycle billingCycle(EntityManager em) {
        BillingCycle cycle = new BillingCycle();
        cycle.setCode(unique("BC"));
        cycle.setType(BillingEntityTypeEnum.SUBSCRIPTION);
        em.persist(cycle);
        return cycle;
    }

    static OfferTemplate offer(EntityManager em, String code, String domaineTension) {
        OfferTemplate offer = new OfferTemplate();
        offer.setCode(code);
        offer.setCfValue("cf_domaine_tension", domaineTension);
        em.persist(offer);
        return offer;
    }

    /** A subscription on the cycle with its accounts, and a PDS with a meter reached through its access. */
    static Subscription subscription(EntityManager em, BillingCycle cycle, OfferTemplate offer, Date subscriptionDate, Pds pds) {
        BillingAccount billingAccount = new BillingAccount();
        billingAccount.setCode(unique("BA"));
        em.persist(billingAccount);
        UserAccount userAccount = new UserAccount();
        userAccount.setCode(unique("UA"));
        userAccount.setBillingAccount(billingAccount);
        em.persist(userAccount);
        Subscription subscription = new Subscription();
        subscription.setCode(unique("SUB"));
        subscription.setOffer(offer);
        subscription.setBillingCycle(cycle);
        subscription.setUserAccount(userAccount);
        subscription.setSubscriptionDate(subscriptionDate);
        em.persist(subscription);
        Access access = new Access();
        access.setAccessUserId(pds.getIdPds());
        access.setSubscription(subscription);
        access.setStartDate(subscriptionDate);
        em.persist(access);
        subscription.getAccessPoints().add(access);
        return subscription;
    }

    static Pds pds(EntityManager em) {
        Pds pds = new Pds();
        pds.setIdPds(unique("PDS"));
        em.persist(pds);
        return pds;
    }

    static Compteur compteur(EntityManager em, int coefficientLecture) {
        Compteur compteur = new Compteur();
        compteur.setId(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L));
        compteur.setNumCompteur(unique("C"));
        compteur.setNbRoues(6);
        compteur.setCoefficientLecture(coefficientLecture);
        return em.merge(compteur);
    }

    /** A validated reading with one mesure per nature/value pair given as (nature, poste, value) triples. */
    static Releve releve(EntityManager em, Pds pds, Compteur compteur, Date date, TypeEnergie typeEnergie, OrigineReleve origine, Object... mesures) {
        Releve releve = new Releve();
        releve.setPds(pds);
        releve.setCompteur(compteur);
        releve.setDateReleve(date);
        releve.setNatureReleve(NatureReleve.REEL);
        releve.setOrigineReleve(origine);
        releve.setStatut(StatutReleve.VALIDE);
        releve.setTypeEnergie(typeEnergie);
        releve.setMesures(new ArrayList<>());
        for (int i = 0; i < mesures.length; i += 3) {
            Mesure mesure = new Mesure();
            mesure.setNatureMesure((NatureMesure) mesures[i]);
            mesure.setPosteHorosaisonnier((PosteHorosaisonnier) mesures[i + 1]);
            mesure.setMesure((Integer) mesures[i + 2]);
            mesure.setReleve(releve);
            releve.getMesures().add(mesure);
        }
        em.persist(releve);
        return releve;
    }

    /** A consumption to value between the first mesures of two readings. */
    static Conso conso(EntityManager em, Releve previous, Releve current, TypeConso type, String quantite) {
        Conso conso = Conso.builder().quantite(new BigDecimal(quantite)).typeConso(type).previousMesure(previous.getMesures().get(0))
            .currentMesure(current.getMesures().get(0)).statut(StatutConso.A_VALORISER).build();
        conso.setDateConso(current.getDateReleve());
        em.persist(conso);
        return conso;
    }
}
