/*
 * Finds chains of relation names leading from one domain class to another through the model held
 * by a COSERealm. The constructor indexes every domain class in a multimap, which both subclass
 * lookups then read. getTraversalPaths starts a depth-first findPath. findPath filters each
 * relation by category and direction, builds a dot-joined path and prunes paths with repeated
 * steps. It then swaps the related class for its first indexed subclass, records the path when
 * that class fits the target, and recurses until the hop limit.
 */
package com.veldetia.cose.utils;

import com.veldetia.cose.configuration.COSERealm;
import com.veldetia.cose.model.ClassMetaData;
import com.veldetia.cose.model.DomainObject;
import com.veldetia.cose.model.RelationCategory;
import com.veldetia.cose.model.RelationMetaData;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RelationshipTraverseUtils {

	private COSERealm realm;
	
	private Multimap<Class<? extends DomainObject>, Class<? extends DomainObject>> superClassToSubClassMultimap;
	
	public RelationshipTraverseUtils(COSERealm realm) {
		this.realm = realm;
		initializeSuperClassToSubclassMap();
	}
	
	/**
	 * relCategories needs at least two entries: index 0 is the category filter, where null accepts
	 * every relation, and index 1 is the optional composition subcategory. The start class counts
	 * as hop 1, so nHop 2 yields paths of one or two relation names. A null targetClass still
	 * walks the graph but collects nothing.
	 */
	public List<String> getTraversalPaths(Class<? extends DomainObject> currentClass, Class<? extends DomainObject> targetClass,int nHop, RelationCategory[] relCategories, boolean isAllowTraverseViaSameRelation, int repetitionLength, int recursionLength) {
		List<String> paths=new ArrayList<String>();
		findPath(currentClass,currentClass, targetClass, relCategories, nHop, 1, null, paths, isAllowTraverseViaSameRelation, null, repetitionLength, recursionLength);
		return paths;
	}
	
	
	//Relationship category need to be marked in both direction, so at least one direction must have a relationship type
	private boolean isRelationshipTypeMatching(RelationMetaData relationMetaData, RelationCategory relationCategory, RelationCategory subCategoryForComposition) {
		boolean isBiDirectionalCheck = true;
		boolean isRelationshipTypeMatching=false;
		if(relationCategory!=null) {
			RelationMetaData relatedRelationMetaData=null;

			if(isBiDirectionalCheck) {
				// The inverse relation is looked up on the related class by this relation's other
				// name; when it is missing, only this side's type is compared.
				ClassMetaData relatedClassMetaData=realm.getModel().getClassMetaData().get(relationMetaData.getRelatedClass());
				relatedRelationMetaData=relatedClassMetaData.getRelationMetaData().get(relationMetaData.getOtherRelationName());
			}
			if(relatedRelationMetaData==null) {
				if(relationMetaData.getRelationType().equals(relationCategory))
					isRelationshipTypeMatching = true;
			} else {
				// One side marked as composition is enough; a non-null subcategory then also
				// requires this side's own type to equal it.
				if(RelationCategory.COMPOSITION.equals(relationCategory)) {
					if(relationCategory.equals(relationMetaData.getRelationType()) || relationCategory.equals(relatedRelationMetaData.getRelationType())) {
						isRelationshipTypeMatching = true;
						
						if(subCategoryForComposition!=null)
							isRelationshipTypeMatching = relationMetaData.getRelationType().equals(subCategoryForComposition);
					}
				} else if(RelationCategory.ASSOCIATION.equals(relationCategory)) {
					// Association needs both sides marked; any other category never matches when
					// an inverse exists.
					if(relationCategory.equals(relationMetaData.getRelationType()) && relationCategory.equals(relatedRelationMetaData.getRelationType()))
						isRelationshipTypeMatching = true;
				}
			}
		} else
			isRelationshipTypeMatching = true;
		
		return isRelationshipTypeMatching;
	}
	
	
   /*
	*@param 1.drivingClass driving class
	*@param 2.currentClass current class to traversal
	*@param 3.relationCategory category of relation Ship either is composition or association
	*@param 4,nHop number of hop from driving class to object class
	*@param 5,precedenceRelName all already searched relationship joined by '.' 
	*@param 6,paths the joined paths between driving class and object class  
	*@param 7,isAllowTraverseViaSameRelation a boolean flag defines if repeated relation can add into path 
	* 
	* */
	private void findPath(Class<? extends DomainObject> drivingClass,Class<? extends DomainObject> currentClass, Class<? extends DomainObject> targetClass,RelationCategory[] relationCategories,int nHop, int currentHop, String precedenceRelName, List<String> paths,
			boolean isAllowTraverseViaSameRelation,RelationMetaData previousRelationMetaData, int repetitionLength, int recursionLength) {
		// nHop of 0 or less explores nothing.
		if(currentHop > nHop) return;
		
		ClassMetaData clazzMetaData = realm.getModel().getClassMetaData().get(currentClass);
		String path = null;
		
		for(RelationMetaData relMetaData : clazzMetaData.getRelationMetaData().values()) {
			//TODO wrap also relCategories into an object if we want keep extending the definition 
			if(isRelationshipTypeMatching(relMetaData, relationCategories[0], relationCategories[1])) {
				Class<? extends DomainObject> clazz = relMetaData.getRelatedClass();
				// Stepping straight back along the inverse of the previous relation is allowed
				// only when the flag is set and the previous cardinality is neither OneToMany nor
				// OneToOne. On the first hop previousRelationMetaData is null, but the first test
				// already passes, so it is never dereferenced.
				if(!isSameRelationViaDifferentDirection(relMetaData, previousRelationMetaData) || !((previousRelationMetaData.getCardinality().equals("OneToMany") || previousRelationMetaData.getCardinality().equals("OneToOne")) || !isAllowTraverseViaSameRelation)){
					path = (precedenceRelName!=null ? precedenceRelName+"." : "")+relMetaData.getRelationName(); 
					
					if(repetitionLength>0 || recursionLength>0) {
						ArrayList<String> steps = splitPath(path);
						if(!steps.isEmpty()){
							// continue skips the recursion too, so the whole branch below a pruned
							// path is dropped.
							if(isRepetitivePathExist(steps,repetitionLength)||isRecursivePathExist(steps, recursionLength)) continue;	
						}
					}
					
					// Both the target test and the next hop use the substituted subclass's
					// relations.
					clazz = getLowestSubClass(clazz);
					if(matchesTargetClass(clazz, targetClass))
						paths.add(path);
					// Recursion continues after a match, so longer paths through the target are
					// also collected.
					findPath(drivingClass,clazz, targetClass, relationCategories, nHop, 
							currentHop+1, path, paths, isAllowTraverseViaSameRelation,relMetaData,
							repetitionLength, recursionLength);
				}
			}
		}
	}
	
	/**
	 * previousPos stays 0 because the consumed prefix is cut off each pass. Only a trailing empty
	 * segment is dropped, so "a..b." gives [a, "", b].
	 */
	private ArrayList<String> splitPath (String path){
		ArrayList<String> steps = new ArrayList<String>();
		int previousPos=0;
		int pos;
		String step;
		do{
			pos = path.indexOf(".");
			if(pos!=-1){
				step = path.substring(previousPos, pos);
				steps.add(step);
				path = path.substring(pos+1);
			}else{
				if(path.length()>0)
					steps.add(path);
			}
		}while(pos!=-1);
		
		
		return steps;
	}
	
	/**
	 * Adjacent equal pairs are counted over the whole path, not one run; [a, a, b, b] with limit 2
	 * has two pairs and is rejected.
	 */
	private boolean isRecursivePathExist(ArrayList<String> relationshipSteps, int allowableRecursionLength){
		boolean isRecursivePathExist = false;
		if(allowableRecursionLength>0){
			int numberOfRecursion=0;
			for(int i=0;i<relationshipSteps.size();i++){
				if(i!=relationshipSteps.size()-1){
					if(relationshipSteps.get(i).equals(relationshipSteps.get(i+1))){
						numberOfRecursion++;
						if(numberOfRecursion == allowableRecursionLength)
							isRecursivePathExist = true;
					}
				}
			}
		}
		return isRecursivePathExist;	
	}
	
	/**
	 * For each offset i from the end and each length j - i of at least the limit, this checks
	 * whether the run ending i places before the end already occurs earlier. For [a, b, a, b] with
	 * limit 2, i 0 and j 2 find [a, b] at indexes 0..1.
	 */
	private boolean isRepetitivePathExist(ArrayList<String> relationshipSteps, int allowableRepetitionLength) {
		boolean isRepeatingSubpath = false;
		if (allowableRepetitionLength>0) {
			int stepsCount = relationshipSteps.size()-1;
			for (int i=0; i < stepsCount;i++)  {
				for (int j = i+allowableRepetitionLength; j<stepsCount+1;  j++ ) {
					isRepeatingSubpath = isSubpathExist(relationshipSteps, i + 1, j);
					if (isRepeatingSubpath) 
						return isRepeatingSubpath;
				}
			}
		}
		
		return isRepeatingSubpath;
	}
	

	private boolean isSubpathExist(ArrayList<String> path,int start, int end) {
		
		boolean isRepeatingPaths =false;
		int pathLength = path.size();
		if(pathLength>0) {
			// The target is the run of end - start + 1 steps ending at pathLength - start. It is
			// searched only in the steps before it, which callers keep non-empty.
			List<String> subListTarget = path.subList(pathLength-end, pathLength -start + 1);
			List<String> subListCompare = path.subList(0, pathLength-end);
			
			if (Collections.indexOfSubList(subListCompare, subListTarget) != -1)
				isRepeatingPaths = true;
		}
		return isRepeatingPaths;
	}
	
	
	/**
	 * Each pass searches left of the previous hit, so "a.b.c" with '.' and n 2 gives 1. Fewer than
	 * n hits, null or n below 1 give -1.
	 */
	private int nthLastIndexOf(String str, char c, int n) {
		
	    if(str!=null && n>=1) {
	    	int pos = str.length();
	    	
	    	while (n --> 0 && pos != -1) 
	    		pos = str.lastIndexOf(c, pos-1);
	    	return pos;
	    	
	    }		
	    return -1;
	}
	

	
	/**
	 * True only when each relation names the other as its inverse; a one-sided link or a null
	 * argument counts as different.
	 */
	private boolean isSameRelationViaDifferentDirection(RelationMetaData currentMetaData, RelationMetaData previousMetaData){
		boolean isSameRelation = false;
		if((currentMetaData!=null) & (previousMetaData!=null)){
			// anticipate that the relationship might be defined uni-directionally in the model.xml
			if(currentMetaData.getOtherRelationName()!=null && currentMetaData.getOtherRelationName().equals(previousMetaData.getRelationName()) && 
					(previousMetaData.getOtherRelationName()!=null)){
				if(previousMetaData.getOtherRelationName().equals(currentMetaData.getRelationName()))
					isSameRelation = true;
			}
		}
		return isSameRelation;
	}
	
	private boolean matchesTargetClass(Class<? extends DomainObject> subjectClass, Class<? extends DomainObject> targetClass) {
		return targetClass!=null && targetClass.isAssignableFrom(subjectClass);
	}
	
	/**
	 * Returns the first entry in the list, which is a direct child of clazz rather than its
	 * deepest descendant, or clazz itself when it has none.
	 */
	public Class<? extends DomainObject> getLowestSubClass(Class<? extends DomainObject> clazz) {
		Class<? extends DomainObject> lowestSubClass = clazz;
		ArrayList<Class<? extends DomainObject>> lowestLevelSubClass = (ArrayList<Class<? extends DomainObject>>) getLowestHierarchySubclass(clazz);
		if(!lowestLevelSubClass.isEmpty())
			lowestSubClass = lowestLevelSubClass.get(0);
		
		return lowestSubClass;
	}
	
	/**
	 * Descendants are checked in list order, and the first whose own metadata defines relationName
	 * wins; otherwise clazz is returned.
	 */
	public Class<? extends DomainObject> getLowestSubClassRelatedToRelation(Class<? extends DomainObject> clazz, String relationName) {
		Class<? extends DomainObject> lowestSubClass = clazz;
		ArrayList<Class<? extends DomainObject>> lowestLevelSubClass = (ArrayList<Class<? extends DomainObject>>) getLowestHierarchySubclass(clazz);
		if(!lowestLevelSubClass.isEmpty()) {
			for(Class<? extends DomainObject> subClass : lowestLevelSubClass) {
				RelationMetaData relationMetaData=realm.getModel().getClassMetaData().get(subClass).getRelationMetaData().get(relationName);
				if(relationMetaData!=null) {
					lowestSubClass = subClass;
					break;
				}
			}
		}
		return lowestSubClass;
	}
	
	private void initializeSuperClassToSubclassMap() {
		
		superClassToSubClassMultimap=ArrayListMultimap.create();
		for(Class<? extends DomainObject> clazz : realm.getModel().getDomainClasses()) {
			// Keyed by the superclass of the superclass, so lookups find a class under its
			// grandparent.
			Class superclass=clazz.getSuperclass().getSuperclass();
			superClassToSubClassMultimap.put(superclass, clazz);
		}
	}
	
	private Collection<Class<? extends DomainObject>> getLowestHierarchySubclass (Class<? extends DomainObject> targetClass) {
		Collection<Class<? extends DomainObject>> lowestLevelSubClass = new ArrayList<Class<? extends DomainObject>>();
		// Both callers cast this result to ArrayList.
		findSubClass(targetClass,lowestLevelSubClass);
		return lowestLevelSubClass;
	}
	
	private void findSubClass(Class<? extends DomainObject> targetClass, Collection<Class<? extends DomainObject>> lowestLevelSubClass) {
		Collection<Class<? extends DomainObject>> subClasses = superClassToSubClassMultimap.get(targetClass);
		if(!subClasses.isEmpty()) {
			// All children are added before recursing, so each child's descendants follow the full
			// child list.
			lowestLevelSubClass.addAll(subClasses);
			for(Class<? extends DomainObject> subClass : subClasses) {
				findSubClass(subClass, lowestLevelSubClass);
			}
		}
	}
}
